package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalrovel.mobileClient.GAMEActivity;
import com.dalrovel.mobileClient.Host;
import com.dalrovel.sdk.XlStartupActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device: runs the app in Robolectric as README's start command says. It starts
 * the game through Host, prints the engine calls it recorded, and with the argument
 * "XlStartupActivity" then opens the login screen as the engine's intent would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static String[] sArgs = new String[0];

	public static void main(String[] args) {
		sArgs = args;
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		GAMEActivity game = Host.start();
		Host.stop();
		for (Engine.Call call : Engine.calls()) {
			System.out.println(call);
			if (call.name.equals("OnRender")) {
				break;
			}
		}
		if (sArgs.length > 0 && sArgs[0].equals("XlStartupActivity")) {
			AccountServer.start();
			game.startActivity(new Intent(game, XlStartupActivity.class));
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			XlStartupActivity screen = Robolectric.buildActivity(XlStartupActivity.class, opened).setup().get();
			System.out.println("Opened " + screen.getLocalClassName() + ": " + screen.getWindow().getDecorView().findFocus());
		}
	}
}
