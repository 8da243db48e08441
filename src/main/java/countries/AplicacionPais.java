package countries;

/** One country an app is offered in. */
public class AplicacionPais {
    private int idPais;
    private int idApp;
    private Pais pais;

    public static class Pais {
        private String nombre;

        public String getNombre() {
            return nombre;
        }
    }

    /** The spinner's placeholder row ("select a country"). */
    public static AplicacionPais getFirstRow(String label) {
        // Only the name is set. idPais and idApp stay 0, and no real country backs this row.
        AplicacionPais row = new AplicacionPais();
        row.pais = new Pais();
        row.pais.nombre = label;
        return row;
    }

    public int getIdPais() {
        return idPais;
    }

    public int getIdApp() {
        return idApp;
    }

    public Pais getPais() {
        return pais;
    }
}
