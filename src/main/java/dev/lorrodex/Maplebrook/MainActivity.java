/*
 * Registers the SignIn plugin before super.onCreate builds the Capacitor bridge, then turns on
 * edge-to-edge display.
 */
package dev.lorrodex.Maplebrook;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(SignInPlugin.class);

        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
    }
}
