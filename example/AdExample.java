import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.base.BaseBuilder;
import com.fl.saas.base.interfaces.AdListener;
import com.fl.saas.base.interfaces.AdMaterialJson;
import com.fl.saas.base.type.AdType;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.ydsdk.manager.YdSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import stubs.PlatformStandIn;

/**
 * The README example, run as a Robolectric test: the stand-in answers from example/data.json (or
 * -Dexample.data), the SDK starts, the native ad type's manager asks for an ad on -Dexample.place,
 * and what the listener got and what the tracker recorded are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

    @Test
    public void run() throws Exception {
        File data = new File(System.getProperty("example.data", "example/data.json"));
        String place = System.getProperty("example.place", "p_layers");
        // start() returns the same PlatformStandIn, which serves the data file and files in that
        // file's directory.
        PlatformStandIn standIn = new PlatformStandIn(data, data.getAbsoluteFile().getParentFile()).start();
        Context context = RuntimeEnvironment.getApplication();
        YdSDK.init(context, "example-app");

        StringBuilder heard = new StringBuilder();
        BaseBuilder builder = AdType.NATIVE.createDefaultBuilder(context).setKey(place).setAdListener(new AdListener() {
            @Override
            public void onAdShow(AdapterAPI ad) {
                heard.append("onAdShow: ").append(ad.getAdSource());
                if (ad instanceof AdMaterialJson) {
                    heard.append("\nmaterial: ").append(((AdMaterialJson) ad).getMaterialJson());
                }
            }

            @Override
            public void onAdFailed(YdError error) {
                heard.append("onAdFailed: ").append(error);
            }
        });
        AdType.NATIVE.createManager().loadAd(builder);

        // The main looper's clock moves with the wall clock, so the SDK's timeouts run as in an app.
        for (int i = 0; i < 3000 && heard.length() == 0; i++) {
            // 3000 steps of 10 ms each cap the wait at about 30 seconds. The loop stops early once
            // either callback has appended text.
            step();
        }
        // The reports go out on the SDK's pool; give them a moment to arrive.
        for (int i = 0; i < 100; i++) {
            // These 100 steps, about one second, run whether or not the listener was heard.
            step();
        }
        System.out.println("== listener (" + place + ")\n" + (heard.length() > 0 ? heard : "nothing heard"));
        System.out.println("== tracker\n" + standIn.printReports());
        standIn.close();
    }

    private static void step() throws InterruptedException {
        // idleFor moves the paused main looper's clock 10 ms and runs the messages due by then.
        // The real sleep lets the SDK's pool threads run meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }
}
