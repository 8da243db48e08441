/*
 * Runs on the job executor through UseCase and returns the answer body, which UseCase delivers on
 * the UI thread; an unsuccessful or empty answer throws.
 */
package usecase;

import android.net.Uri;

import java.util.concurrent.Executor;

import api.ApiClient;
import common.QueryBuilder;
import response.AccountInfo;

/**
 * Looks up the account of an account code.
 */
public class GetAccountUseCase extends UseCase<String, AccountInfo> {

    public GetAccountUseCase(Executor jobExecutor, Executor uiThread) {
        super(jobExecutor, uiThread);
    }

    @Override
    protected AccountInfo run(String accountCode) throws Exception {
        // Encoding keeps the code a single path segment.
        return body(ApiClient.getService().getAccount("rest/account/" + Uri.encode(accountCode)
                + QueryBuilder.build(true)));
    }
}
