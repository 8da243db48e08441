package countries;

import java.util.ArrayList;
import java.util.List;

/** The provider catalogue's answer for one app: the countries it is offered in. */
public class Aplicacion {
    private ArrayList<AplicacionPais> aplicacionPaises = new ArrayList<>();

    /**
     * Returns the list itself, not a copy, so changes made through it reach this object.
     */
    public List<AplicacionPais> getAplicacionPaises() {
        return aplicacionPaises;
    }
}
