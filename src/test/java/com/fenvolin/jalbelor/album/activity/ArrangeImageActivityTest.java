/*
 * Drives ArrangeImageActivity under Robolectric with real image files. It checks that the
 * thumbnail grid and the pager stay in step, that a drag reorders what save returns, that deleting
 * and leaving after edits both ask first, and that adding images or a video keeps to the limit and
 * to the server's check. Every test builds the activity through start, with the media passed as a
 * JSON string. Helpers find grid cells by their own index, feed drags into the grid's intercept
 * method, and read the result intent once the activity finishes. The video tests run a local
 * HttpServer and point the thor.base.url system property at it; tearDown clears that property and
 * stops the server, so no later test sees an old address.
 */
package com.fenvolin.jalbelor.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.jalbelor.album.R;
import com.fenvolin.jalbelor.album.model.MediaInfo;
import com.fenvolin.jalbelor.album.view.ImageDragGridView;
import com.fenvolin.jalbelor.album.view.ImageItemView;
import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteIntent;
import com.qualator.lib.piston.PistonConstants;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Fixtures;

/** Arranging a product's media. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrangeImageActivityTest {

    /**
     * Robolectric's application, used as the context for fixture files and for the launch intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths of the four solid-colour files written in setUp. threeImages uses only the first
     * three, which leaves index 3 free to be the image the picker returns and the cover of the
     * video.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * Stays null unless serve ran; tearDown stops it only when it is set.
     */
    private HttpServer server;
    /**
     * Counts requests that reached the checkVideo handler, so a test can prove the check ran
     * exactly once.
     */
    private final java.util.concurrent.atomic.AtomicInteger asked = new java.util.concurrent.atomic.AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Each fixture gets its own colour, so the four files differ in content as well as in
        // name.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < colors.length; i++) {
            // Fixtures.image writes a 90x60 image under goods/ and returns its path; the paths
            // keep the same order as the colours.
            images.add(Fixtures.image(new File(app.getFilesDir(), "goods/" + i + ".jpg"), 90, 60, colors[i]));
        }
    }

    @After
    public void tearDown() {
        // The property is global to the JVM, so it must be cleared even when the test failed.
        System.clearProperty("thor.base.url");
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds one media entry with the same path as address, big-picture address and local path,
     * and image type 1. The keys are the MediaInfo field names, which is why savedMedia can parse
     * the result back into MediaInfo and compare mAddress.
     */
    private static JSONObject image(String path) {
        JSONObject info = new JSONObject();
        info.put("mAddress", path);
        info.put("mBigPicAddress", path);
        info.put("mImgType", 1);
        info.put("localPath", path);
        return info;
    }

    private JSONArray threeImages() {
        return new JSONArray(Arrays.asList(image(images.get(0)), image(images.get(1)), image(images.get(2))));
    }

    /**
     * Passes the media list as one JSON string under "media", the image limit as max_img, a video
     * limit of 1 and the title; setup() runs the activity's lifecycle up to resumed before the
     * pending-work wait.
     */
    private ArrangeImageActivity start(JSONArray media, int maxImages) {
        Intent intent = new Intent(app, ArrangeImageActivity.class).putExtra("media", media.toJSONString())
                .putExtra("max_img", maxImages).putExtra("max_video", 1).putExtra("title", "商品图片");
        ArrangeImageActivity activity = Robolectric.buildActivity(ArrangeImageActivity.class, intent).setup().get();
        // The condition is already true, so this call serves only to let whatever work waitFor
        // runs finish before the first assertion.
        Fixtures.waitFor(() -> true);
        return activity;
    }

    private static String counter(Activity activity) {
        return ((TextView) activity.findViewById(R.id.album_image_pager_counter)).getText().toString();
    }

    /**
     * Searches by the item's own getIndex rather than by child position, so callers address a cell
     * by its place in the data. Returns null when no child has that index, and callers then fail
     * with a NullPointerException.
     */
    private static ImageItemView cell(Activity activity, int index) {
        ViewGroup frame = activity.findViewById(R.id.album_img_show_frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            ImageItemView item = (ImageItemView) frame.getChildAt(i);
            if (item.getIndex() == index) {
                return item;
            }
        }
        return null;
    }

    private static boolean marked(Activity activity, int index) {
        // The grid shows the current item by giving its image view a background; a cell with no
        // background is not current.
        return cell(activity, index).findViewById(R.id.album_img_show_item_img).getBackground() != null;
    }

    /** A long press on the cell, then the finger moves to the other cell and lifts. */
    private static void drag(Activity activity, int from, int to) {
        // Feeds events straight to onInterceptTouchEvent, bypassing dispatch, with every point on
        // the first row at half a cell's height.
        ImageDragGridView grid = activity.findViewById(R.id.album_drag_grid);
        // One item width serves as the cell pitch. For example, with a width of 100, a drag from 0
        // to 2 presses at x=50 and then moves in ten steps of 20 to x=250.
        int size = grid.getOneItemWidth();
        float y = size / 2f;
        long down = SystemClock.uptimeMillis();
        // The down comes before the long click, in the same order as a real press, and all events
        // share one down time.
        grid.onInterceptTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, size * from + size / 2f, y, 0));
        cell(activity, from).findViewById(R.id.album_img_show_item).performLongClick();
        // Ten MOVE events each advance a tenth of the distance, so the finger passes over every
        // cell in between instead of jumping.
        for (int step = 1; step <= 10; step++) {
            float x = size * from + size / 2f + (to - from) * size * step / 10f;
            grid.onInterceptTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        grid.onInterceptTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, size * to + size / 2f, y, 0));
        // Runs main-looper work posted up to 100 ms ahead, so the grid has settled before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<MediaInfo> savedMedia(Activity activity) {
        // Waits for the activity to finish itself, insists on RESULT_OK, and parses the "media"
        // extra back into MediaInfo objects.
        Fixtures.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return JSON.parseArray(shadowOf(activity).getResultIntent().getStringExtra("media"), MediaInfo.class);
    }

    private static void sheet(String entry) {
        // Finds the entry's label in the latest dialog and clicks the label's parent, the row that
        // takes the click; the wait afterwards lets the chosen action run.
        TextView title = Fixtures.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry);
        ((View) title.getParent()).performClick();
        Fixtures.waitFor(() -> true);
    }

    private static void add(Activity activity) {
        // The add button is taken to be the last child of the last row in the back frame.
        ViewGroup back = activity.findViewById(R.id.album_img_back_frame);
        ViewGroup lastRow = (ViewGroup) back.getChildAt(back.getChildCount() - 1);
        lastRow.getChildAt(lastRow.getChildCount() - 1).performClick();
    }

    @Test
    public void gridFollowsThePagerAndADragReordersWhatSaveReturns() {
        // Three images with room for 15: the counter starts at 1/3, the title passed in is shown,
        // and only cell 0 is marked.
        ArrangeImageActivity activity = start(threeImages(), 15);
        ViewPager pager = activity.findViewById(R.id.gallery);
        assertEquals("1/3", counter(activity));
        assertTrue(Fixtures.findText(activity.getWindow().getDecorView(), "商品图片") != null);
        assertTrue(marked(activity, 0) && !marked(activity, 1));

        // Tapping a cell moves the pager there, and the mark moves with it.
        cell(activity, 2).findViewById(R.id.album_img_show_item).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/3", counter(activity));
        assertTrue(marked(activity, 2) && !marked(activity, 0));

        // Dragging 0 onto 2 turns the order 0,1,2 into 1,2,0. The pager stays at index 2 even
        // though the image shown there changed, and save returns that index as "position".
        drag(activity, 0, 2);
        assertEquals("3/3", counter(activity));
        // Clicking the label that finishes the activity with RESULT_OK returns the list in its new
        // order.
        Fixtures.findText(activity.getWindow().getDecorView(), "保存").performClick();
        List<MediaInfo> saved = savedMedia(activity);
        assertEquals(Arrays.asList(images.get(1), images.get(2), images.get(0)),
                Arrays.asList(saved.get(0).mAddress, saved.get(1).mAddress, saved.get(2).mAddress));
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("position", -1));
    }

    @Test
    public void deleteAsksAndStepsBackThenLeavingAfterEditsAsksToo() {
        ArrangeImageActivity activity = start(threeImages(), 15);
        ViewPager pager = activity.findViewById(R.id.gallery);
        // Deletes from page 1, so the counter shows whether the pager stepped back to page 0.
        pager.setCurrentItem(1);
        activity.findViewById(R.id.album_image_pager_top_right_btn).performClick();
        assertEquals("确定删除这张图片吗？", message(alert()));
        // Confirming leaves two items with page 0 current, hence 1/2.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> true);
        assertEquals("1/2", counter(activity));
        assertEquals(2, pager.getAdapter().getCount());

        // Back after an edit asks a second question. Confirming it finishes with RESULT_CANCELED,
        // so the deletion is not returned.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("放弃本次编辑吗？", message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void deletingTheLastItemReturnsAnEmptyList() {
        // Deleting the only item finishes the activity by itself, with RESULT_OK and an empty list
        // rather than a cancel.
        ArrangeImageActivity activity = start(new JSONArray(Arrays.asList(image(images.get(0)))), 15);
        activity.findViewById(R.id.album_image_pager_top_right_btn).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(savedMedia(activity).isEmpty());
    }

    @Test
    public void anEmptyListStaysOpenAndDeleteAsksNothing() {
        // With no media the counter reads 0/0, the delete button opens no dialog, and the activity
        // stays open.
        ArrangeImageActivity activity = start(new JSONArray(), 15);
        assertEquals("0/0", counter(activity));
        activity.findViewById(R.id.album_image_pager_top_right_btn).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void everyItemPastTheFifteenShownIsSavedAfterADrag() throws Exception {
        // Runs the whole flow for 16 and then 17 items, with a limit of 20 so that every item is
        // accepted.
        for (int count : new int[]{16, 17}) {
            JSONArray media = new JSONArray();
            List<String> expected = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Small grey files under many/; they are compared by file name, because the
                // directory is the same for all of them.
                media.add(image(Fixtures.image(new File(app.getFilesDir(), "many/" + i + ".jpg"), 30, 20, Color.GRAY)));
                expected.add(i + ".jpg");
            }
            ArrangeImageActivity activity = start(media, 20);
            drag(activity, 0, 1);
            Fixtures.findText(activity.getWindow().getDecorView(), "保存").performClick();
            List<String> saved = new ArrayList<>();
            for (MediaInfo info : savedMedia(activity)) {
                saved.add(new File(info.mAddress).getName());
            }
            // Mirrors moving item 0 to slot 1. For 16 items, 0,1,2,…,15 becomes 1,0,2,…,15; every
            // later item must survive the save.
            expected.add(1, expected.remove(0));
            assertEquals(expected, saved);
        }
    }

    @Test
    public void aVideoFirstShowsItsReviewAndKeepsItsCell() {
        // A video entry under review, first in the list, whose address and big picture are the
        // fourth fixture.
        JSONObject video = new JSONObject();
        video.put("isVideo", true);
        video.put("videoId", "v1");
        video.put("auditStatus", MediaInfo.VIDEO_STATUS_AUDITING);
        video.put("mAddress", images.get(3));
        video.put("mBigPicAddress", images.get(3));
        JSONArray media = new JSONArray(Arrays.asList(video, image(images.get(0)), image(images.get(1))));
        ArrangeImageActivity activity = start(media, 15);
        // The first pager child is the video's page, which shows its review status.
        View page = ((ViewPager) activity.findViewById(R.id.gallery)).getChildAt(0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.video_status).getVisibility());
        assertEquals("审核中", ((TextView) page.findViewById(R.id.video_status_title)).getText().toString());

        // Dragging image 1 from cell 2 to cell 0 leaves the video at index 0 and puts the dragged
        // image right after it, giving video, image 1, image 0.
        drag(activity, 2, 0);
        ImageDragGridView grid = activity.findViewById(R.id.album_drag_grid);
        assertTrue(grid.getData().get(0).isVideo);
        assertEquals(images.get(1), grid.getData().get(1).mAddress);
    }

    @Test
    public void addedImagesFromThePickerAreAppendedUpToTheLimit() {
        // The permission is granted up front; the picker is then opened from the action sheet.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ArrangeImageActivity activity = start(threeImages(), 5);
        add(activity);
        sheet("添加图片");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With 3 images and a limit of 5, the picker is told it may select 2 more.
        assertEquals(2, picker.getIntExtra(PistonConstants.STATE_MAX_SELECTABLE, 0));
        // Sends back one picked path. It is appended as item 4, and the pager moves to it at index
        // 3.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                PistonConstants.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Arrays.asList(images.get(3)))));
        assertEquals("4/4", counter(activity));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.gallery)).getCurrentItem());

        // Once the count already equals the limit, choosing to add shows a toast and starts no
        // picker.
        ArrangeImageActivity full = start(threeImages(), 3);
        add(full);
        sheet("添加图片");
        assertEquals("最多只能添加3张图片", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(full).getNextStartedActivityForResult());
    }

    private void serve(String answer) throws Exception {
        // Port 0 lets the system pick a free port. The single context answers every request with
        // 200 and the given body, and counts the request.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/itemappser/fk.checkVideo/1.0", exchange -> {
            asked.incrementAndGet();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent before the body is written, and try-with-resources
            // closes the stream to end the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base URL ends with a slash, and the real port is read back from the bound address.
        System.setProperty("thor.base.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private RouteIntent addVideo(Activity activity, int pendingBefore) {
        // Waits until either a new router request is pending or an AlertDialog appears, then
        // returns the newest request or null. pendingBefore is needed because KDRouter.pending()
        // keeps requests from earlier activities.
        add(activity);
        sheet("添加视频（推荐）");
        Fixtures.waitFor(() -> KDRouter.pending().size() > pendingBefore || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        List<RouteIntent> pending = KDRouter.pending();
        return pending.size() > pendingBefore ? pending.get(pending.size() - 1) : null;
    }

    @Test
    public void aVideoPassedByTheServerComesFromTheVideoCentreFirst() throws Exception {
        // The server passes the check: exactly one request is made, and a request goes to the
        // video centre with record and select limits given as strings.
        serve("{\"pass\":1}");
        ArrangeImageActivity activity = start(threeImages(), 15);
        RouteIntent request = addVideo(activity, KDRouter.pending().size());
        assertEquals(1, asked.get());
        assertEquals("UNIVideoCenterService", request.getName());
        assertEquals("10", request.getExtras().getString("maxRecordTime"));
        assertEquals("180", request.getExtras().getString("maxSelectTime"));
        Bundle answer = new Bundle();
        // The delivered result carries the new video's id, its review state and its cover path.
        answer.putString("result", "{\"vid\":\"v7\",\"verify_state\":1,\"cover_url\":\"" + images.get(3) + "\"}");
        request.deliver(Activity.RESULT_OK, answer);
        // The new video goes in front of the three images and is the current page, hence 1/4.
        assertEquals("1/4", counter(activity));
        MediaInfo first = ((ImageDragGridView) activity.findViewById(R.id.album_drag_grid)).getData().get(0);
        assertTrue(first.isVideo);
        assertEquals("v7", first.videoId);
    }

    @Test
    public void aVideoRefusedByTheServerShowsItsMessageAndNoAnswerGoesOn() throws Exception {
        // Refused by the server, no router request is made, and the server's message is shown in a
        // dialog.
        serve("{\"pass\":0,\"message\":\"店铺暂不支持视频\"}");
        ArrangeImageActivity activity = start(threeImages(), 15);
        int before = KDRouter.pending().size();
        assertNull(addVideo(activity, before));
        assertEquals("店铺暂不支持视频", message(alert()));

        // With the server stopped, the check gets no answer, yet the request still reaches the
        // video centre. before still holds, because the refused attempt added nothing.
        server.stop(0);
        server = null;
        ArrangeImageActivity offline = start(threeImages(), 15);
        assertEquals("UNIVideoCenterService", addVideo(offline, before).getName());
    }
}
