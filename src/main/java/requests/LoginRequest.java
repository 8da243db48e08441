package requests;

import com.google.gson.JsonObject;
import com.renvatro.android.smartpanicsNG.application.ConfigStore;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.concurrent.Executor;

import api.ApiClient;
import login.LoginCredentials;
import model.Session;
import server.ServerParams;
import usecase.UseCase;

/**
 * Logs the device in with its name and phone (and, when given, a user and password). The server
 * answers with the session; a session without an account means the device is not known.
 */
public class LoginRequest extends UseCase<LoginCredentials, Session> {

    private String user;
    private String password;

    public LoginRequest(Executor jobExecutor, Executor uiThread) {
        super(jobExecutor, uiThread);
    }

    public LoginRequest(Executor jobExecutor, Executor uiThread, String user, String password) {
        super(jobExecutor, uiThread);
        this.user = user;
        this.password = password;
    }

    public void setServerParams(ServerParams serverParams) {
        setParams(new LoginCredentials(serverParams.getUser(), serverParams.getPassword()));
    }

    @Override
    protected Session run(LoginCredentials credentials) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("name", credentials.getName());
        body.addProperty("phone", credentials.getPhone());
        // With the two-argument constructor, user and password are null, so they are added as JSON
        // null.
        body.addProperty("user", user);
        body.addProperty("password", password);
        ConfigStore store = RenvaTroApplication.getConfigStore();
        // Without a config store, the body is sent with no imei field.
        if (store != null) {
            body.addProperty("imei", store.getImei());
        }
        // The session is returned as the server sends it. A session without an account is not an
        // error here.
        return body(ApiClient.getService().login(body));
    }
}
