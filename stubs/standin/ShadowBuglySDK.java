package standin;

import com.dalrovel.sdk.ibridge.BuglySDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's C interface of BuglySDK: records CInit (see Engine). */
@Implements(BuglySDK.class)
public class ShadowBuglySDK {
    @Implementation
    protected static void CInit() { Engine.record("Bugly.CInit"); }
}
