package bf.airtel.airbalance.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import bf.airtel.airbalance.TestSupport;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {

    @Test
    public void aSavedFileWinsOverTheRawFileAndInvalidJsonIsNotSaved() throws Exception {
        TestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        FileOutputStream out = app.openFileOutput("airtel_internet.json", Context.MODE_PRIVATE);
        out.write("{\"bundles\":{\"classic\":[{\"name\":\"Saved\",\"data\":1,\"price\":2,\"validity\":\"1 jour\",\"ussd\":\"*1#\"}],\"daily\":[]},\"tips\":[]}".getBytes("UTF-8"));
        out.close();

        DataUtils data = DataUtils.getInstance(app);
        assertEquals("Saved", data.getClassicBundles().get(0).name);
        assertEquals(0, data.getDailyBundles().size());

        data.saveAppJsonFile("{\"bundles\": [");
        assertEquals("Saved", data.getClassicBundles().get(0).name);
        TestSupport.reset();
        assertEquals("Saved", DataUtils.getInstance(app).getClassicBundles().get(0).name);

        // A saved file cut short: the raw file's bundles instead.
        out = app.openFileOutput("airtel_internet.json", Context.MODE_PRIVATE);
        out.write("{\"bundles\": [".getBytes("UTF-8"));
        out.close();
        TestSupport.reset();
        assertEquals("Forfait 1 Go", DataUtils.getInstance(app).getClassicBundles().get(0).name);
    }
}
