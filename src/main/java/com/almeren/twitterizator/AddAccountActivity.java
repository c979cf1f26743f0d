/*
 * Shows the account-choice screen without an action bar. Only the Twitter button stays visible; it
 * starts TwitterRetrieveTokenActivity. The hidden Google and Facebook buttons are still wired:
 * Google just closes the screen, Facebook shows a toast. The intro text is hidden once any profile
 * is stored.
 */
package com.almeren.twitterizator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class AddAccountActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authorize);

        getSupportActionBar().hide();

        findViewById(R.id.twitter).setOnClickListener(this);
        findViewById(R.id.google).setOnClickListener(this);
        findViewById(R.id.facebook).setOnClickListener(this);

        findViewById(R.id.facebook).setVisibility(View.GONE);
        findViewById(R.id.google).setVisibility(View.GONE);

        if(Twitterizator.db.getCountProfiles() > 0)
            findViewById(R.id.textView1).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.twitter:
                // finish() removes this screen, so going back from the token flow does not return
                // here.
                startActivity(new Intent(this, TwitterRetrieveTokenActivity.class));
                finish();
                break;

            case R.id.google:
                finish();
                break;

            case R.id.facebook:
                Toast.makeText(AddAccountActivity.this, getResources().getText(R.string.will_be_added_later), Toast.LENGTH_LONG).show();
                break;
        }
    }
}
