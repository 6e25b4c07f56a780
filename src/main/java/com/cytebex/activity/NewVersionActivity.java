/*
 * Shows a new version's HTML change log and lets the user accept or decline the update. The
 * VersionInfo comes from the "version" extra; accepting returns RESULT_OK with its link and
 * browser_link, declining returns RESULT_CANCELED. A required update hides Cancel and only shows a
 * toast when declined.
 */
package com.cytebex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.cytebex.R;
import com.cytebex.datalayer.entity.VersionInfo;

public class NewVersionActivity extends TrackedActivity implements View.OnClickListener {

    WebView changeLog;
    Button cancelUpdate;
    Button continueUpdate;

    VersionInfo versionInfo;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.new_version);

        changeLog = (WebView) findViewById(R.id.changeLog);
        cancelUpdate = (Button) findViewById(R.id.cancelUpdate);
        continueUpdate = (Button) findViewById(R.id.continueUpdate);

        cancelUpdate.setOnClickListener(this);
        continueUpdate.setOnClickListener(this);

        versionInfo = getIntent().getParcelableExtra("version");

        // Renders change_log as UTF-8 HTML text with no base URL.
        changeLog.loadDataWithBaseURL(null, versionInfo.change_log, "text/html", "utf-8", null);

        if (versionInfo.require) {
            // INVISIBLE rather than GONE keeps the button's layout space.
            cancelUpdate.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.cancelUpdate) {
            cancelUpdate();
        } else if (v.getId() == R.id.continueUpdate) {
            continueUpdate();
        }
    }

    private void continueUpdate() {
        setResult(Activity.RESULT_OK,
                new Intent()
                        .putExtra("link", versionInfo.link)
                        .putExtra("browser_link", versionInfo.browser_link)
        );
        finish();
    }

    private void cancelUpdate() {
        // Checked again here, so a required update leaves the activity open and sets no result.
        if (versionInfo.require) {
            Toast.makeText(this, "Так как обновление обязательное - Вы не можете отменить и пользоваться сервисом," +
                    " пока не обновите приложение", Toast.LENGTH_LONG).show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

}
