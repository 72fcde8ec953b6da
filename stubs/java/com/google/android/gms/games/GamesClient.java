// Stand-in for Play Games' GamesClient: answers for the signed-in account it was made with.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    private final GoogleSignInAccount account;

    GamesClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** The account's name, which is its email. */
    public Task<String> getCurrentAccountName() {
        return Tasks.forResult(account.getEmail());
    }
}
