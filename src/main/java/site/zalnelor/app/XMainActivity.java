/*
 * Extends MainActivity's startup so XLinksPlugin is registered before the inherited onCreate logic
 * runs.
 */
package site.zalnelor.app;

import android.os.Bundle;

public class XMainActivity extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins before super.onCreate()
        registerPlugin(XLinksPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
