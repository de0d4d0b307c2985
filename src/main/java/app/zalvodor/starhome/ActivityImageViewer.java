/*
 * Full-screen pager of an item's images, opened with image names, a storage folder and a start
 * page in its intent, and finishing with the page last viewed. ImagePagerAdapter builds each page.
 * Names containing "_G_600.jpg" get a placeholder, a file already under folderLocation is decoded
 * and shown, and any other name gets a spinner and an ImageDownloadTask that fetches it from the
 * server's photo path. loadingFlags holds one Boolean per image and is shared by the adapter and
 * the tasks; a download starts only while its position's flag is false, and the task clears the
 * flag when it ends. Each page frame is tagged with its position so a finished download can find
 * the page now showing that position.
 */
package app.zalvodor.starhome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import gf.zalvodor.starhome.ClassView.HackyViewPager;
import uk.co.senab.photoview.PhotoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityImageViewer extends BaseActivity {

	/**
	 * Page shown first, from the "imageposition" extra; 0 when absent.
	 */
	private int startPosition;
	private CoordinatorLayout rootLayout;
	private Toolbar toolbar;
	private FrameLayout contentFrame;
	private Menu menu;
	
	private HackyViewPager viewPager;
	private CirclePageIndicator pageIndicator;
	private TextView totalText;
	
	private ImagePagerAdapter adapter;
	private ArrayList<String> imageNames;
	/**
	 * Same list instance as the adapter's, so a flag set in createImagePage and cleared in
	 * onPostExecute is seen by both.
	 */
	private ArrayList<Boolean> loadingFlags;
	/**
	 * Path relative to external storage where pages look up their image files.
	 */
	private String folderLocation;
	private int itemId;
	
	/**
	 * Fixed at imageNames.size() in onCreate; used as the total in the "n/total" counter.
	 */
	private int imageCount;
	
	/**
	 * Both back and onSupportNavigateUp() come here, so the caller always receives the last viewed page as
	 * "imageposition" with RESULT_OK.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("imageposition", viewPager.getCurrentItem());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onSupportNavigateUp() {
  		finishWithResult();
    	return true;
	}
	
	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_activity);

		rootLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);
		toolbar = (Toolbar) findViewById(R.id.toolbar_act);
		toolbar.setTitle("");
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		contentFrame= (FrameLayout) findViewById(R.id.rootact_content);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.content_imageviewer, null);
		contentFrame.addView(view);
		viewPager = (HackyViewPager) findViewById(R.id.cimgv_photo_hvp);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.cimgv_photo_cpi);
		totalText = (TextView) findViewById(R.id.cimgv_totalimage_tv);
		
		Intent intent = getIntent();
		itemId = intent.getIntExtra("iditem", 0);
		folderLocation = intent.getStringExtra("fileimagelocation");
		// The "imagefilename" list must be in the intent; its size sets imageCount and the number
		// of flags.
		imageNames = intent.getStringArrayListExtra("imagefilename");
		startPosition = intent.getIntExtra("imageposition", 0);
		loadingFlags = new ArrayList<Boolean>();
		imageCount = imageNames.size();
		
		// Counting from 1 to imageCount adds exactly imageCount flags, indexed 0 to imageCount-1
		// like imageNames; three names give flags at 0, 1 and 2, all false.
		for (int i = 1; i <= imageCount; i++) {
			loadingFlags.add(false);
		}
		
		toolbar.setTitle(intent.getStringExtra("itemtitle"));
		
		
		// setViewPager below makes the indicator the pager's listener, and it passes callbacks on
		// to this one. The counter shows position + 1 over the total, so the second of five pages
		// reads "2/5".
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				totalText.setText((position + 1) + "/" + imageCount);
			}

			@Override
			public void onPageSelected(int position) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		//init & bind data ke adapter
		AppUtils.createImageDir(this);
		// The adapter gets the same name list and flag list, so pages and downloads index the same
		// positions.
		adapter = new ImagePagerAdapter(this, folderLocation, imageNames, loadingFlags);
		viewPager.setAdapter(adapter);
		pageIndicator.setViewPager(viewPager);
		// Must follow setViewPager, because the indicator needs a bound pager before it can move
		// to startPosition.
		pageIndicator.setCurrentItem(startPosition);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.imageviewer_menu, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		// Saves the current page's image. With an empty list nothing is saved, but the item still
		// counts as handled.
		if (id == R.id.imgvmenu_save) {
			if (!imageNames.isEmpty())
				AppUtils.saveImageToGallery(this, imageNames.get(viewPager.getCurrentItem()));
			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);
		return result;
	}
	
	/**
	 * Downloads one page's image in the background, then on the UI thread shows it and clears that
	 * position's loading flag. It starts with the views of the page that created it and switches
	 * to the views of the page carrying the same position tag if one exists when it ends.
	 */
	protected class ImageDownloadTask extends AsyncTask<Boolean, Void, Boolean> {
		private Context context;
		private PhotoView imageView;
		private ProgressBar progressBar;
		private String fileName;
		private int position;
		
		protected ImageDownloadTask(Context context, PhotoView imageView, ProgressBar progressBar, String fileName, int position) {
			this.context = context;
			this.imageView = imageView;
			this.progressBar = progressBar;
			this.fileName = fileName;
			this.position = position;
			AppSettings.loadSettings();
		}
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
		
		@Override
		protected Boolean doInBackground(Boolean... args) {
			if (AppUtils.isNetworkConnected(context)) {
				// Downloads go to Android/data/<package>/gambar on external storage.
				File dir = new File(Environment.getExternalStorageDirectory().toString(), "Android/data/" + context.getPackageName() + "/gambar");
				File file = new File(dir, fileName);
				// A name that resolves outside that directory, such as one with "../", ends the
				// task with false before any file is touched.
				if (!isInsideDir(dir, file)) return false;
				// An existing file of that name is deleted before downloading again. If there is
				// none and the name ends in .jpg in any case, a .jpeg copy with the same base name
				// is deleted instead; for "a.JPG" that is "a.jpeg".
				if (file.exists()) {
	            	file.delete();
	            }
				else {
					String path = file.getPath();
					int extPos = path.lastIndexOf(".");
					String ext = path.substring(extPos + 1, path.length());
					if (ext.toUpperCase(Locale.ENGLISH).equals("JPG")) {
						path = path.substring(0, extPos) + ".jpeg";
						file = new File(path);
						if (file.exists()) file.delete();
					}
				}
            	
				try {
					// The name is URI-encoded and appended to the photo path on
					// AppSettings.location.
					URL url = new URL("http://" + AppSettings.location + "/photo/" + Uri.encode(fileName, "UTF-8"));
					URLConnection connection = url.openConnection();
					connection.connect();
					connection.getContentLength();
					// Both streams close when the block ends, on success or on an exception.
					try (InputStream input = new BufferedInputStream(url.openStream());
					     OutputStream output = new FileOutputStream(dir + "/" + fileName)) {
				        // Copies in 1024-byte chunks until read returns -1. total counts the bytes
				        // written.
				        byte data[] = new byte[1024];
				        long total = 0;
				        int count = 0;
					    while ((count = input.read(data)) != -1) { 
					        total += count;        
				            output.write(data, 0, count);
					    }
					    output.flush();
					}
				}
				catch (Exception e) {
					// On any failure the partly written file in dir is deleted and the task
					// reports false.
					e.printStackTrace();
					new File(dir, fileName).delete();
					return false;
				}
			}
			else return false;
			return true;
		}

		/**
		 * True only when the canonical target starts with the canonical directory plus a
		 * separator, so the directory itself and a sibling such as "gambar2" do not match; an
		 * IOException counts as outside.
		 */
		private boolean isInsideDir(File dir, File file) {
			try {
				String base = dir.getCanonicalPath();
				String target = file.getCanonicalPath();
				return target.startsWith(base + File.separator);
			}
			catch (IOException e) {
				return false;
			}
		}

		@Override
	    protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A page built again while this download ran has views of its own: they are the ones shown.
			View page = viewPager.findViewWithTag(position);
			if (page != null) {
				// Child 0 is the PhotoView and child 1 the ProgressBar, the order in which
				// createImagePage adds them.
				imageView = (PhotoView) ((ViewGroup) page).getChildAt(0);
				progressBar = (ProgressBar) ((ViewGroup) page).getChildAt(1);
			}
			if (result) {
				// Looked up under folderLocation; if no file is there, the image view stays as it
				// was, but the spinner is still hidden below.
				File image = new File(Environment.getExternalStorageDirectory(), folderLocation + "/" + fileName);
				if (image.exists())
					imageView.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
			}
			// Cleared on every outcome, so a later build of this page can start a new download.
			adapter.loadingFlags.set(position, false);
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * getCount() gives the page count. isViewFromObject matches a page view to the object returned
	 * at creation. instantiateItem and destroyItem create and remove pages.
	 */
	protected class ImagePagerAdapter extends PagerAdapter {
		private File currentFile;
		private ImageDownloadTask loadTask;
		private Context context;
		private String folder;
		private ArrayList<String> imageNames;
		private ArrayList<Boolean> loadingFlags;
		
		public ImagePagerAdapter(Context context, String folder, ArrayList<String> imageNames, ArrayList<Boolean> loadingFlags) {
			this.context = context;
			this.folder = folder;
			this.imageNames = imageNames;
			this.loadingFlags = loadingFlags;
		}
		
		@Override
		public int getCount() {
			return imageNames.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// The frame returned is the page's key object, matched by identity in isViewFromObject
			// and removed again in destroyItem.
			return createImagePage(view, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		/**
		 * Builds a FrameLayout holding a PhotoView and then a ProgressBar, tags it with the
		 * position, adds it to the pager and returns it. The name at the position decides which of
		 * the three cases fills it.
		 */
		public View createImagePage(ViewGroup parent, int position) {
			FrameLayout fl = new FrameLayout(parent.getContext());
			
			final ProgressBar progress = new ProgressBar(parent.getContext());
			progress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			progress.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_style));
			
			final PhotoView imageView = new PhotoView(parent.getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A name containing "_G_600.jpg" gets the noimage drawable and never starts a
			// download.
			if (imageNames.get(position).contains("_G_600.jpg")) {
				progress.setVisibility(View.GONE);
				imageView.setImageResource(R.drawable.noimage);
			}
			else {
				// An existing file is decoded at full size on the UI thread, and no download
				// starts.
				currentFile = new File(Environment.getExternalStorageDirectory(), folder + "/" + imageNames.get(position));
				if (currentFile.exists()) { 
					progress.setVisibility(View.GONE);
					imageView.setImageBitmap(BitmapFactory.decodeFile(currentFile.getAbsolutePath()));
				}
				else {
					loadTask = new ImageDownloadTask(context, imageView, progress, imageNames.get(position), position);
					if (loadTask.getStatus() != AsyncTask.Status.RUNNING) {
						progress.setVisibility(View.VISIBLE);
						// If the page is recreated while its download runs, the spinner shows but
						// no second download starts: the running one fills the new page.
						if (!loadingFlags.get(position)) {
							loadingFlags.set(position, true);
							loadTask.execute();
						}
					}
					else progress.setVisibility(View.GONE);
				}
			}
			fl.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			fl.addView(progress);
			// onPostExecute finds the page again by calling findViewWithTag with this boxed
			// Integer.
			fl.setTag(position);
			parent.addView(fl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return fl;
		}
	}
}
