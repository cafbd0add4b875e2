package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
	public static void main(String[] args) {
		// The test below runs in Robolectric's own class loader: the argument goes as a property.
		System.setProperty("start", args.length > 0 ? args[0] : "");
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
		if (System.getProperty("start").equals("XlStartupActivity")) {
			AccountServer.start();
			game.startActivity(new Intent(game, XlStartupActivity.class));
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			XlStartupActivity screen = Robolectric.buildActivity(XlStartupActivity.class, opened).setup().get();
			System.out.println("Login screen " + screen.getLocalClassName() + " open, buttons:");
			printButtons(screen.getWindow().getDecorView());
		}
	}

	private static void printButtons(View view) {
		if (view instanceof Button && view.isShown() && ((Button) view).getText().length() > 0) {
			System.out.println("  " + ((Button) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printButtons(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
