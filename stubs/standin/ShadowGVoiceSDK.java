package standin;

import com.dalrovel.sdk.ibridge.GVoiceSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's C interface of GVoiceSDK: records CInit and CGVCallback (see Engine). */
@Implements(GVoiceSDK.class)
public class ShadowGVoiceSDK {
    @Implementation
    protected static void CInit() { Engine.record("GVoice.CInit"); }

    @Implementation
    protected static void CGVCallback(String eventName, int errorCode, String data) {
        Engine.record("CGVCallback", eventName, errorCode, data);
    }
}
