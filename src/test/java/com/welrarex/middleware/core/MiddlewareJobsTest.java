/*
 * Runs the licensed jobs of MiddlewareImpl end to end on the program that the Licensed rule builds
 * for each test. Each test first calls start(), often through learnTwo(), which learns product 1
 * as SKU A and product 2 as SKU B. showFrame() feeds an NV21 frame straight into the device
 * camera's preview callback, so recognize() and update() work on that frame. Callback events are
 * checked in order through licensed.next(), and work done on other threads through
 * Licensed.await().
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.camera.AndroidCamera;
import com.welrarex.middleware.camera.AutoCamera;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.utils.Tool;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The jobs that run behind the licence check, through Middleware.initialize's program. */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareJobsTest {
    /**
     * A new Licensed per test, so folders, database, server and port are never shared between
     * tests.
     */
    @Rule
    public Licensed licensed = new Licensed();

    /**
     * The two products look very different (a box on a ramp against a checkerboard), so each
     * picture should match only its own SKU.
     */
    private MiddlewareImpl learnTwo() throws Exception {
        MiddlewareImpl m = licensed.start();
        assertTrue(m.learnPicture("A", licensed.picture(1, "a.png"), false));
        assertTrue(m.learnPicture("B", licensed.picture(2, "b.png"), false));
        return m;
    }

    private void showFrame(int product) {
        // Reaches the device camera through CameraManager's AutoCamera; the casts throw
        // ClassCastException if another camera type is active.
        AndroidCamera camera = (AndroidCamera) ((AutoCamera) CameraManager.getInstance().getCamera()).getCamera();
        // Seed 3 shifts brightness by 10 and adds noise from -4 to 4, so the frame differs from
        // the seed-0 pictures that were learned.
        camera.onPreviewFrame(Pictures.frame(product, 3), null);
    }

    @Test
    public void learnedProductsAreRecognizedFromPicturesAndFrames() throws Exception {
        MiddlewareImpl m = learnTwo();
        // A JPEG of the same product still matches, although the learned picture was PNG.
        assertArrayEquals(new String[]{"A"}, m.recognizeFile(licensed.picture(1, "a2.jpg").getPath()));
        Bitmap b = BitmapFactory.decodeFile(licensed.picture(2, "b2.png").getPath());
        assertArrayEquals(new String[]{"B"}, m.recognizeBitmap(b));
        showFrame(1);
        assertArrayEquals(new String[]{"A"}, m.recognize());
        assertArrayEquals(new String[]{"A"}, m.getResults());
        File saved = new File(licensed.folder.getRoot(), "frame.png");
        assertTrue(m.saveRecognizedPicture(saved.getPath()));
        assertTrue(saved.length() > 0);
        // complete() ends the round: the same save that just succeeded now returns false.
        m.complete();
        assertFalse(m.saveRecognizedPicture(saved.getPath()));
        // without sv every SKU comes, best first; a missing picture finds nothing
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(m.recognizeFile(licensed.picture(1, "a3.png").getPath(), RecognizeConfig.TOP5)));
        // none.png is never written, so recognizeFile gets a missing file and returns an empty
        // array.
        assertEquals(0, m.recognizeFile(new File(licensed.folder.getRoot(), "none.png").getPath()).length);
        // learnBitmap takes 640x480 only
        assertFalse(m.learnBitmap("C", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), false));
        // b was decoded from a Pictures file, which is always 640x480, so it passes the size rule.
        assertTrue(m.learnBitmap("C", b, true));
        // A name holding "../" is refused.
        assertFalse(m.learnPicture("../x", licensed.picture(1, "x.png"), false));
    }

    @Test
    public void adaptiveTopKRanksSkusByWeightedVotesWithinTheWindow() throws Exception {
        MiddlewareImpl m = licensed.start();
        // two look-alike SKUs: A a learned (dynamic, weight 20) sample, B a pre-learned one (weight 1)
        assertTrue(m.learnPicture("A", licensed.picture(1, "a.png"), false));
        // Seed 7 draws product 1 with a brightness shift of 10 and noise, a near copy of A's
        // picture stored under B.
        File b = Pictures.file(1, 7, new File(licensed.folder.getRoot(), "b.png"));
        assertTrue(m.learnPicture("B", b, true));
        assertTrue(m.learnPicture("C", licensed.picture(2, "c.png"), false));
        // B is the nearest hit, but A outvotes it; C lies outside the window
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(m.recognizeFile(b.getPath())));
        // TOP5 ranks by nearness, so B, whose own picture is queried, leads, and C is listed even
        // though it lies outside the window.
        assertEquals(Arrays.asList("B", "A", "C"), Arrays.asList(m.recognizeFile(b.getPath(), RecognizeConfig.TOP5)));
        assertEquals(Collections.singletonList("A"), Arrays.asList(m.recognizeFile(b.getPath(), new RecognizeConfig(1, true, false))));
    }

    @Test
    public void updateLearnsTheFrameAndTheLibraryIsEdited() throws Exception {
        MiddlewareImpl m = learnTwo();
        showFrame(1);
        // Gives update() a recognized frame; update("A") learns that frame as a new sample of A on
        // a background task, hence the await.
        m.recognize(RecognizeConfig.TOP5);
        m.update("A");
        // the task writes the row, indexes the sample, then saves its picture
        Licensed.await(() -> m.getFeatureDatabase().getFeatureCount() == 3 && m.getSkuFeature("A").size() == 2
                && m.getSkuFeature("A").stream().allMatch(f -> new File(f.file).exists()));
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), m.getSkuList());

        // reviseSku(new, old) renames old to new: renaming B to A fails because A exists, while
        // renaming to C succeeds and removes B.
        assertFalse(m.reviseSku("A", "B"));
        assertTrue(m.reviseSku("C", "B"));
        assertEquals(new HashSet<>(Arrays.asList("A", "C")), m.getSkuList());
        showFrame(2);
        // The product 2 frame now answers C, so the samples moved with the name.
        assertArrayEquals(new String[]{"C"}, m.recognize());

        // Removes one of A's two samples.
        assertTrue(m.revoke("A"));
        assertEquals(1, m.getSkuFeature("A").size());

        FeatureInfo sample = m.getSkuFeature("A").get(0);
        assertTrue(new File(sample.file).exists());
        // Deleting A's last sample also deletes its picture and drops A from the SKU list.
        m.deleteFeature(sample);
        assertFalse(new File(sample.file).exists());
        assertEquals(Collections.singleton("C"), m.getSkuList());

        // delete runs on another thread, so the test polls until both the list and C's samples are
        // empty.
        m.delete("C");
        Licensed.await(() -> m.getSkuList().isEmpty() && m.getSkuFeature("C").isEmpty());
    }

    @Test
    public void batchLearningRebuildsFromStoredPicturesAndClearEmpties() throws Exception {
        MiddlewareImpl m = learnTwo();
        m.batchLearn();
        // re-extracted from the stored pictures (load progress), then indexed (learn progress)
        for (String event : new String[]{"progress 50 0", "progress 100 0", "progress 100 1", "batch"}) {
            assertEquals(event, licensed.next());
        }
        assertEquals(2, m.getFeatureDatabase().getFeatureCount());
        m.batchLearnByPicture();
        // batchLearnByPicture sends no type 0 steps, only the learn step and the batch callback.
        assertEquals("progress 100 1", licensed.next());
        assertEquals("batch", licensed.next());
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), m.getSkuList());
        assertArrayEquals(new String[]{"B"}, m.recognizeFile(licensed.picture(2, "b2.png").getPath()));
        m.clearFeature();
        assertEquals("clear", licensed.next());
        assertTrue(m.getSkuList().isEmpty());
        assertTrue(m.getDistinctMap().isEmpty());
    }

    @Test
    public void preLearnedPicturesFormTheFastLearnList() throws Exception {
        MiddlewareImpl m = licensed.start();
        m.preLearn(Arrays.asList(new Product("A", licensed.picture(1, "a.png").getPath()),
                new Product("B", licensed.picture(2, "b.png").getPath())));
        List<String> list = m.getFastLearnList();
        assertEquals(2, list.size());
        // The stored file name ends in _HQ.png and is marked TRUE in the distinct map.
        assertTrue(list.get(0).endsWith("_HQ.png"));
        assertEquals(Boolean.TRUE, m.getDistinctMap().get(new File(list.get(0)).getName()));
        // Deletes the file and its SKU, leaving one entry and one SKU.
        m.deleteFastLearn(list.get(0));
        assertEquals(1, m.getFastLearnList().size());
        assertFalse(new File(list.get(0)).exists());
        assertEquals(1, m.getSkuList().size());

        // a pre-learned SKU keeps its ten newest samples with their pictures, also once ids pass 9
        m.preLearn(Collections.nCopies(12, new Product("D", licensed.picture(1, "d.png").getPath())));
        List<FeatureInfo> d = m.getSkuFeature("D");
        assertEquals(10, d.size());
        assertTrue(d.stream().allMatch(f -> f.file != null));
    }

    @Test
    public void cropIsCheckedAgainstTheFrameOnceTheEngineRuns() throws Exception {
        MiddlewareImpl m = licensed.start();
        // Accepted while the engine is running; one coordinate plus the width gives 300, inside
        // the 640-pixel frame.
        assertTrue(m.setCorpArea(new CropArea(200, 200, 100, 100)));
        assertEquals(300, m.getCorpArea().getX() + m.getCorpArea().getW());
        // 41 plus 600 is 641, one pixel past the 640-pixel frame width, so the area is refused and
        // the earlier one, with x 100, is kept.
        assertFalse(m.setCorpArea(new CropArea(41, 10, 600, 0)));
        assertEquals(100, m.getCorpArea().getX());
        // null removes the crop area.
        assertTrue(m.setCorpArea(null));
        assertNull(m.getCorpArea());
    }

    @Test
    public void packsCarryTheLibraryToAnotherStore() throws Exception {
        MiddlewareImpl m = learnTwo();
        // packFile gives the library's own pack, and packFeature writes a copy to another file;
        // after the clear, both restore the same two samples.
        File pack = m.packFile();
        File copy = new File(licensed.folder.getRoot(), "features.zip");
        assertTrue(m.packFeature(copy));
        m.clearFeature();
        assertEquals("clear", licensed.next());
        assertEquals(2, m.unpack(pack));
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), m.getSkuList());
        // Unpacking the same two samples again leaves the count at 2 rather than 4.
        assertEquals(2, m.unpackFeature(copy, true));
        assertEquals(2, m.getFeatureDatabase().getFeatureCount());
        // -2 for a missing file, -3 for a file that is not a zip; neither touches the library.
        assertEquals(-2, m.unpack(new File(licensed.folder.getRoot(), "none.zip")));
        File notZip = new File(licensed.folder.getRoot(), "not.zip");
        Files.write(notZip.toPath(), "no zip".getBytes());
        assertEquals(-3, m.unpack(notZip));
        assertEquals(2, m.getFeatureDatabase().getFeatureCount());
    }

    @Test
    public void syncServiceServesThePack() throws Exception {
        MiddlewareImpl m = learnTwo();
        // Serves the pack over HTTP on the port Licensed passed to initialize; the root path
        // returns it as a zip.
        m.startServer(true);
        assertTrue(m.isServerStartup());
        File fetched = new File(licensed.folder.getRoot(), "fetched.zip");
        try (InputStream in = new URL("http://127.0.0.1:" + licensed.syncPort + "/").openStream()) {
            Files.copy(in, fetched.toPath());
        }
        m.clearFeature();
        assertEquals("clear", licensed.next());
        assertEquals(2, m.unpack(fetched));
        m.stopServer();
        assertFalse(m.isServerStartup());
    }

    @Test
    public void upgradeLoadsTheServersModel() throws Exception {
        MiddlewareImpl m = licensed.start();
        // The bundled model reports version 230423.
        assertEquals("230423", m.getModelVersion());
        File model = new File(licensed.folder.getRoot(), "models/m2.mnn");
        try (FileOutputStream out = new FileOutputStream(model)) {
            // The model files in these tests are one text line naming a version, which
            // getModelVersion reports after the upgrade.
            out.write("OSNN-MODEL 230500\n".getBytes());
        }
        OsDeviceResult result = new OsDeviceResult();
        result.data = new OsDeviceResult.Data();
        result.data.model_url = licensed.server.url() + "model/m2.mnn";
        // The MD5 and the version must match the file the server sends, or the download is
        // refused, as NetworkTest shows.
        result.data.model_md5 = Tool.getFileMD5String(model);
        result.data.model_ver = 230500;
        ModelManager.getInstance().applyDeviceResult(result);
        m.configureModel(true);
        assertTrue(m.upgradeModel());
        // the features are learned again with the new model, on another thread
        assertEquals(new HashSet<>(Arrays.asList("upgrade true 0", "batch")), new HashSet<>(Arrays.asList(licensed.next(), licensed.next())));
        assertEquals("230500", m.getModelVersion());
        // A second call finds nothing newer and returns false.
        assertFalse(m.upgradeModel());

        // a newer model that is already downloaded is taken as it is, and kept
        File ready = new File(licensed.context.getExternalFilesDir("middleware_model"), "m3.mnn");
        Files.write(ready.toPath(), "OSNN-MODEL 230600\n".getBytes());
        result.data.model_url = licensed.server.url() + "model/m3.mnn";
        result.data.model_md5 = Tool.getFileMD5String(ready);
        result.data.model_ver = 230600;
        ModelManager.getInstance().applyDeviceResult(result);
        assertTrue(m.upgradeModel());
        assertEquals(new HashSet<>(Arrays.asList("upgrade true 0", "batch")), new HashSet<>(Arrays.asList(licensed.next(), licensed.next())));
        assertEquals("230600", m.getModelVersion());
        assertFalse(m.upgradeModel());
    }

    @Test
    public void unbindStopsTheEngineUntilActivatedAgain() throws Exception {
        MiddlewareImpl m = learnTwo();
        // unbind resets the stored expiry to 0 and stops the engine, so recognizeFile returns null
        // here, not the empty array of a missing picture.
        m.unbind();
        assertFalse(Middleware.isReady());
        assertEquals(0L, OSNN.getExpireTime());
        assertNull(m.recognizeFile(licensed.picture(1, "a2.png").getPath()));
        // unbind also reports to /sb_app/jb on another thread, so the test waits for that request.
        Licensed.await(() -> licensed.server.requests.contains("/sb_app/jb"));
        m.initialize();
        // initialize without a new expiry reports code 1 instead of 0.
        assertEquals("init 1", licensed.next());
    }
}
