/*
 * Runs the app under Robolectric against the backend started once for the class, and checks the
 * home tab's advert carousel and the jobs behind the More tab's items. Each test starts fresh
 * through startIntoMain and ends through AppDriver.endApp, so no screen, dialog or toast carries
 * into the next test. The helpers keep one order: click a tab or item, idle the main looper so the
 * click takes effect, then poll with AppDriver.waitFor for background work. Results are read back
 * from Robolectric's shadows: the latest dialog or toast, and the queue of started intents.
 */
package cn.pelledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.ui.common.WebActivity;
import cn.pelledor.ui.more.AboutActivity;
import cn.pelledor.ui.my.SuggestActivity;
import cn.pelledor.util.FileUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home ad carousel and the More tab's jobs: update check, cache, feedback, hotline, pages, rating. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndMoreTest {

	/**
	 * Image URL whose file in the image loader's disk cache the carousel and cache tests look up,
	 * to see that the picture was fetched and kept on disk.
	 */
	private static final String AD1 = "http://mapi1.powerhub.example/img/ad1.png";

	/**
	 * One start serves every test; the only test that changes the served version puts 2.0.0 back
	 * in its finally block, so the others always see an update on offer.
	 */
	@BeforeClass
	public static void backend() {
		backend.Backend.start();
	}

	/**
	 * Runs after failed tests too, so the next start never finds a leftover screen.
	 */
	@org.junit.After
	public void endApp() throws Exception {
		AppDriver.endApp();
	}

	/**
	 * Returns only after the start's update check has answered, so tests looking for an offer or
	 * the version mark don't race the request.
	 */
	private static MainActivity startIntoMain() {
		MainActivity main = AppDriver.startIntoMain();
		// the start's update check has answered (and shown its offer if there is one)
		assertTrue(AppDriver.waitFor(() -> !PrefManager.getPrefString("ver", "").isEmpty()));
		return main;
	}

	/** Opens the More tab and clicks one of its items. */
	private static void more(MainActivity main, int item) {
		main.findViewById(R.id.tab_more).performClick();
		// The idle lets the tab switch run on the main looper before the item is looked up in the
		// view tree.
		AppDriver.idle(100);
		main.findViewById(item).performClick();
		AppDriver.idle(100);
	}

	/** The next started intent with this action, skipping others. */
	private static Intent started(String action) {
		// A one-element array carries the match out of the lambda, which can only capture
		// effectively final locals.
		Intent[] found = new Intent[1];
		AppDriver.waitFor(() -> {
			// Each poll drains every intent started so far, so skipped intents are consumed and a
			// later call can't see them; if the wait runs out, found[0] stays null and the caller
			// fails on it.
			for (Intent i = AppDriver.nextStarted(); i != null; i = AppDriver.nextStarted()) {
				if (action.equals(i.getAction())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits for a new update offer (a dialog other than the one before) and accepts it. */
	private static Dialog acceptOffer(Dialog before) {
		// Comparing with the dialog passed in keeps an earlier offer from ending the wait, and the
		// tv_version_content check tells an offer from other dialogs; null accepts the first
		// offer.
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_version_content) != null));
		Dialog offer = ShadowDialog.getLatestDialog();
		clickDialog(R.id.positiveButton);
		return offer;
	}

	/**
	 * Always clicks in the newest dialog, so it must be called while the wanted dialog is the
	 * latest one.
	 */
	private static void clickDialog(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		AppDriver.idle(100);
	}

	@Test
	public void homeCarouselShowsTheBackendsAdvertsWithTheirImagesAndCachesThem() {
		ImageLoader.getInstance().clearMemoryCache(); // earlier tests of this JVM may have loaded the images
		MainActivity main = startIntoMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.index_show_tag);
		// The adverts are saved to a file named ads; waiting for both the file and a caption means
		// the reply was stored and shown.
		File ads = new File(Global.DATA_AD_DIR + "/ads");
		assertTrue(AppDriver.waitFor(() -> ads.isFile() && AppDriver.texts(main).contains("新用户注册即可查看附近充电站")));
		// Three pages and no index_tag1 caption show that the pages come from the reply, not from
		// the resource text.
		assertEquals(3, pager.getAdapter().getCount());
		assertFalse(AppDriver.texts(main).contains(main.getString(R.string.index_tag1)));
		assertTrue(FileUtil.readFile(ads.getPath()).contains("夜间优惠时段充电更省钱"));
		// The pager keeps only some pages as children, so each poll searches the present children
		// for the captioned page and waits until its ImageView holds a decoded bitmap.
		assertTrue(AppDriver.waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				ImageView iv = (ImageView) page.findViewById(R.id.view_index_pic);
				if ("新用户注册即可查看附近充电站".equals(((TextView) page.findViewById(R.id.view_index_desc)).getText().toString())) {
					return iv.getDrawable() instanceof BitmapDrawable;
				}
			}
			return false;
		}));
		assertTrue(ImageLoader.getInstance().getDiskCache().get(AD1).isFile());
	}

	@Test
	public void updateCheckAtStartOffersTheNewVersionAndHandsTheDownloadToTheInstaller() {
		MainActivity main = startIntoMain();
		// Null before: the first offer after the start is the one accepted.
		Dialog offer = acceptOffer(null);
		assertTrue(((TextView) offer.findViewById(R.id.tv_version_content)).getText().toString().contains("新增扫码充电\n2."));
		// Accepting downloads the APK and hands it to the installer as an ACTION_VIEW with the
		// file URI and the package-archive MIME type; the file's text shows the server's body was
		// written.
		Intent install = started(Intent.ACTION_VIEW);
		File apk = new File(Global.PHOTO_PATH + "/evcharge.apk");
		assertEquals("file://" + apk.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("stand-in APK for version 2.0.0\n", FileUtil.readFile(apk.getPath()));
		// The mark stays up after the offer because the stored server version is newer than the
		// installed one.
		main.findViewById(R.id.tab_more).performClick();
		AppDriver.idle(100);
		assertTrue(main.findViewById(R.id.tv_version).isShown());
	}

	@Test
	public void sameVersionFromMoreSaysItIsTheLatest() {
		// Serving 1.0.0, the version the About screen shows, leaves nothing newer to offer.
		backend.Backend.setVersion("1.0.0");
		try {
			MainActivity main = startIntoMain();
			more(main, R.id.item_version);
			assertTrue(AppDriver.waitFor(() -> "当前已是最新版本啦".equals(ShadowToast.getTextOfLatestToast())));
			assertFalse(main.findViewById(R.id.tv_version).isShown());
			// versions compare by their numbers: an installed 1.10.0 is newer than the server's 1.9.0
			shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.10.0";
			backend.Backend.setVersion("1.9.0");
			// Reset so the second wait can't be met by the first check's toast.
			ShadowToast.reset();
			more(main, R.id.item_version);
			assertTrue(AppDriver.waitFor(() -> "当前已是最新版本啦".equals(ShadowToast.getTextOfLatestToast())));
			main.findViewById(R.id.tab_index).performClick();
			main.findViewById(R.id.tab_more).performClick(); // shown again, the tab checks the stored 1.9.0
			AppDriver.idle(100);
			assertFalse(main.findViewById(R.id.tv_version).isShown());
		} finally {
			backend.Backend.setVersion("2.0.0");
		}
	}

	@Test
	public void clearCacheDeletesTheCachedFilesAndAnUpdateFromMoreStillDownloads() {
		ImageLoader.getInstance().clearMemoryCache();
		MainActivity main = startIntoMain();
		File ads = new File(Global.DATA_AD_DIR + "/ads");
		File image = ImageLoader.getInstance().getDiskCache().get(AD1);
		assertTrue(AppDriver.waitFor(() -> ads.isFile() && image.isFile()));
		more(main, R.id.item_clear);
		// Only the start of the confirmation text is matched.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().startsWith("是否要清除缓存？"));
		clickDialog(R.id.positiveButton);
		assertEquals("清除成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.waitFor(() -> !ads.exists() && !image.exists()));
		// Kept so acceptOffer waits for a new dialog rather than matching this one.
		Dialog cleared = ShadowDialog.getLatestDialog();
		more(main, R.id.item_version); // the update still downloads into the cleared folder
		acceptOffer(cleared);
		assertEquals("file://" + Global.PHOTO_PATH + "/evcharge.apk", started(Intent.ACTION_VIEW).getDataString());
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() {
		MainActivity main = startIntoMain();
		more(main, R.id.item_feedback);
		SuggestActivity suggest = (SuggestActivity) AppDriver.follow();
		suggest.findViewById(R.id.tv_commit_feedback).performClick();
		// An empty text is refused with a toast and the screen stays open.
		assertEquals("不能提交空内容！", ShadowToast.getTextOfLatestToast());
		assertFalse(suggest.isFinishing());
		((EditText) suggest.findViewById(R.id.et_feedback)).setText("希望增加更多充电站");
		// The counter counts down from 140: nine characters typed leave 140 - 9 = 131.
		assertTrue(AppDriver.texts(suggest).contains("您还可以输入131个字"));
		suggest.findViewById(R.id.tv_commit_feedback).performClick();
		assertTrue(AppDriver.waitFor(() -> suggest.isFinishing()));
		assertEquals("提交成功,感谢您的反馈！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hotlineFaqAboutTermsAndRatingOpenTheirScreens() {
		MainActivity main = startIntoMain();
		more(main, R.id.item_tel);
		// The hotline item asks first; only the positive button starts the dialer.
		clickDialog(R.id.positiveButton);
		assertEquals("tel:000-00000000", started(Intent.ACTION_DIAL).getDataString());
		more(main, R.id.item_cmt);
		assertEquals("http://android.myapp.com/myapp/detail.htm?apkName=cn.pelledor", started(Intent.ACTION_VIEW).getDataString());
		more(main, R.id.item_fqa);
		WebActivity faq = (WebActivity) AppDriver.follow();
		assertTrue(AppDriver.texts(faq).contains("常见FQA"));
		assertEquals("http://www.voltspot.example/app/fqa.html", shadowOf((WebView) faq.findViewById(R.id.web)).getLastLoadedUrl());
		// AppDriver.page fetches the loaded URL, so the page's content is checked and not just the
		// address.
		assertTrue(AppDriver.page(shadowOf((WebView) faq.findViewById(R.id.web)).getLastLoadedUrl()).contains("怎样开始充电"));
		more(main, R.id.item_about);
		AboutActivity about = (AboutActivity) AppDriver.follow();
		assertTrue(AppDriver.texts(about).contains("版本：1.0.0"));
		about.findViewById(R.id.tv_terms).performClick();
		WebActivity terms = (WebActivity) AppDriver.follow();
		assertEquals("http://www.voltspot.example/app/terms.html", shadowOf((WebView) terms.findViewById(R.id.web)).getLastLoadedUrl());
		assertTrue(AppDriver.page(shadowOf((WebView) terms.findViewById(R.id.web)).getLastLoadedUrl()).contains("使用本应用即表示您同意本协议"));
		// The About screen still answers after starting the terms screen; its site link leaves as
		// an ACTION_VIEW.
		about.findViewById(R.id.url_site).performClick();
		assertEquals("http://www.voltspot.example", started(Intent.ACTION_VIEW).getDataString());
	}

	@Test
	public void updateDownloadFailingClosesItsProgressDialog() {
		startIntoMain();
		// Waits for the offer itself instead of using acceptOffer, so the network can be cut
		// between the offer and its acceptance.
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_version_content) != null));
		AppDriver.network(false);
		try {
			clickDialog(R.id.positiveButton);
			Dialog progress = ShadowDialog.getLatestDialog();
			// The progress dialog appears with its text; the wait proves a failed download closes
			// it, and the finally block brings the network back for later tests.
			assertEquals("正在下载...", ((TextView) progress.findViewById(R.id.pro_msg)).getText().toString());
			assertTrue(AppDriver.waitFor(() -> !progress.isShowing()));
		} finally {
			AppDriver.network(true);
		}
	}
}
