package usecase;

import android.net.Uri;

import java.util.concurrent.Executor;

import api.ApiClient;
import common.QueryBuilder;
import response.AccountGroup;

/**
 * Looks up the group of the account of an account code, with its devices.
 */
public class GetAccountGroupUseCase extends UseCase<String, AccountGroup> {

    public GetAccountGroupUseCase(Executor jobExecutor, Executor uiThread) {
        super(jobExecutor, uiThread);
    }

    @Override
    protected AccountGroup run(String accountCode) throws Exception {
        // Uri.encode keeps the account code inside one path segment, even with slashes or spaces.
        return body(ApiClient.getService().getAccountGroup("rest/account/" + Uri.encode(accountCode)
                + "/group" + QueryBuilder.build(true)));
    }
}
