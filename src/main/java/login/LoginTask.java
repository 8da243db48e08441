package login;

import java.util.concurrent.Executor;

import requests.LoginRequest;

/** The session reload: the one login use case, run with the server account's parameters. */
public class LoginTask extends LoginRequest {
    /**
     * Adds nothing to LoginRequest; the two executors run the job and deliver its result.
     */
    public LoginTask(Executor jobExecutor, Executor uiThread) {
        super(jobExecutor, uiThread);
    }
}
