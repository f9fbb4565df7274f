/*
 * Stand-in hook for the platform HttpEngine, a device part: HttpEngine.Builder.build() needs the
 * device's native Cronet library, which the test host lacks. This Robolectric shadow of build()
 * alone hands out android.net.http.StandInHttpEngine; the builder's constructor and setters run
 * as they are. Listed in src/test/resources/robolectric.properties.
 */
package stubs;

import android.net.http.HttpEngine;
import android.net.http.StandInHttpEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HttpEngine.Builder.class)
public class ShadowHttpEngineBuilder {

    @Implementation
    protected HttpEngine build() {
        return new StandInHttpEngine();
    }
}
