/*
 * Shows the user's stored code as a barcode image, with the company name, code text and user name
 * read from AppSettings.prefs. refreshBarcode is the single rendering path. onCreate, onResume and
 * both menu handlers call it, and the menu handlers first set barcodeFormat, so the image always
 * follows the current preferences and format. createBarcodeBitmap encodes with ZXing's
 * MultiFormatWriter and copies the resulting BitMatrix into an ARGB bitmap. It adds a UTF-8 hint
 * only when getCharsetHint finds a character above 0xFF.
 */
package app.zalvodor.starhome;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class ActivityUserCodeBarcode extends BaseActivity
{

    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private FrameLayout contentLayout;

    private ScrollView scrollView;
    private TextView companyNameText, codeText, nameText;
    private ImageView barcodeImage;
    private Button formatButton;

    /**
     * Format read by refreshBarcode. It starts as CODE_128 and changes only in the two menu
     * handlers, so every later redraw, including the one in onResume, keeps the last choice.
     */
    private BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;

    private Menu optionsMenu;

    private String companyName, userCode, userName;
    /**
     * Requested barcode size in pixels, recomputed on every refresh from the current screen size.
     */
    private double barcodeWidth, barcodeHeight;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_activity);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.rootact_cl);

        toolbar = (Toolbar)findViewById(R.id.toolbar_act);
        toolbar.setTitle(getResources().getString(R.string.codeusercustomer));
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentLayout = (FrameLayout)findViewById(R.id.rootact_content);
        contentLayout.addView(getLayoutInflater().inflate(R.layout.content_usercodebarcode, null));

        scrollView = (ScrollView) findViewById(R.id.cucb_scrollview);
        companyNameText = (TextView) findViewById(R.id.cucb_namaperusahaan_tv);
        barcodeImage = (ImageView) findViewById(R.id.cucb_image_iv);
        codeText = (TextView) findViewById(R.id.cucb_kode_tv);
        nameText = (TextView) findViewById(R.id.cucb_nama_tv);
        formatButton = (Button) findViewById(R.id.cucb_barcodeformat_bt);

        AppUtils.disableScrollBars(scrollView);

        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The button is registered for a context menu on each click and the menu is opened
                // immediately, so the first tap already shows the format list.
                registerForContextMenu(formatButton);
                openContextMenu(formatButton);
            }
        });

        // onResume also runs after onCreate and calls refreshBarcode again, so the first image is
        // drawn twice from the same preferences.
        refreshBarcode();
    }

    private void refreshBarcode()
    {
        // Called before DisplayUtil.screenWidth and screenHeight are read below to size the image.
        DisplayUtil.setDensity(this);
        DisplayUtil.loadScreenSize(this);

        // Empty defaults make a missing preference show as blank text and lead to the empty-code
        // snackbar at the end.
        companyName = AppSettings.prefs.getString("About_NamaPerusahaan", "");
        userCode = AppSettings.prefs.getString("User_KodeBarcode", "");
        userName = AppSettings.prefs.getString("User_Nama", "");

        companyNameText.setText(companyName);
        codeText.setText(userCode);
        nameText.setText(userName);

        // Example: a 1080x1920 screen gives 972 by 576. The doubles are truncated to int when
        // passed to createBarcodeBitmap.
        barcodeWidth = DisplayUtil.screenWidth * 9.0 / 10.0;
        barcodeHeight = DisplayUtil.screenHeight * 3.0 / 10.0;

        // When createBarcodeBitmap returns null the image is cleared. That happens when the writer
        // throws IllegalArgumentException, for example on an empty code. A WriterException only
        // prints its trace and leaves the previous image in place.
        try {
            barcodeImage.setImageBitmap(createBarcodeBitmap(userCode, barcodeFormat, (int) barcodeWidth, (int) barcodeHeight));
        }
        catch (WriterException e) {
            e.printStackTrace();
        }

        // The snackbar is indefinite, and every refresh with a blank code shows a new one,
        // including the refresh on each resume.
        if (userCode.trim().equals("")) {
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.msg_nousercode), Snackbar.LENGTH_INDEFINITE).show();

        }
    }

    /**
     * Returns null when data is null or the writer rejects the content. The requested width and
     * height are only a minimum for ZXing, so the bitmap takes the matrix's own size, which can be
     * larger when the content needs more modules.
     */
    private Bitmap createBarcodeBitmap(String data, BarcodeFormat type, int width, int height)
            throws WriterException
    {
        Map<EncodeHintType, Object> hintMap = null;
        Bitmap bitmap = null;

        if(data != null)
        {
            String encoding = getCharsetHint(data);
            if(encoding != null)
            {
                // With no hint map the writer uses its default character set. The map is built
                // only when getCharsetHint asks for UTF-8.
                hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hintMap.put(EncodeHintType.CHARACTER_SET, encoding);
            }

            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bitMatrix;
            try
            {
                bitMatrix = writer.encode(data, type, width, height, hintMap);
            }
            catch (IllegalArgumentException iae) {
                return null;
            }

            int writeWidth = bitMatrix.getWidth();
            int writeHeight = bitMatrix.getHeight();

            // Pixels are stored row-major at row * writeWidth + col. For example, in a 972-wide
            // matrix, column 5 of row 2 lands at index 1949. Set modules become black and unset
            // ones white.
            int[] pixels = new int[writeWidth * writeHeight];
            for(int row = 0; row < writeHeight; row++)
            {
                int offset = row * writeWidth;
                for (int col = 0; col < writeWidth; col++) {
                    pixels[offset + col] = bitMatrix.get(col, row) ? Color.BLACK : Color.WHITE;
                }
            }

            bitmap = Bitmap.createBitmap(writeWidth, writeHeight, Bitmap.Config.ARGB_8888);
            // A stride of writeWidth matches the row-major layout of the pixels array built above.
            bitmap.setPixels(pixels, 0, writeWidth, 0, 0, writeWidth, writeHeight);
        }
        return bitmap;
    }

    // UTF-8 is only requested when the text has characters beyond Latin-1
    private String getCharsetHint(CharSequence data)
    {
        // The scan works on UTF-16 chars, so a surrogate half (0xD800 and up) also triggers UTF-8.
        // It returns at the first such char.
        for(int i = 0; i < data.length(); i++) {
            if(data.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        getMenuInflater().inflate(R.menu.usercodebarcode_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // An unrecognised id leaves the format unchanged but still redraws. Returning false lets
        // normal menu processing continue.
        if(id == R.id.bfmt_CODE128)
            barcodeFormat = BarcodeFormat.CODE_128;
        else if(id == R.id.bfmt_CODE39)
            barcodeFormat = BarcodeFormat.CODE_39;
        else if(id == R.id.bfmt_QRCODE)
            barcodeFormat = BarcodeFormat.QR_CODE;

        refreshBarcode();
        return false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.usercodebarcode_menu, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isItemActionPerformed =  true;
        int idItemClicked = item.getItemId();

        // The options menu offers only CODE_128 and QR_CODE. Any other id, such as Home/Up, goes
        // to the superclass, and its result is returned.
        if(idItemClicked == R.id.userbarcodemenu_code128) {
            barcodeFormat = BarcodeFormat.CODE_128;
            refreshBarcode();
        }
        else if(idItemClicked == R.id.userbarcodemenu_qrcode) {
            barcodeFormat = BarcodeFormat.QR_CODE;
            refreshBarcode();
        }
        else {
            isItemActionPerformed = super.onOptionsItemSelected(item);
        }

        return isItemActionPerformed;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redrawing on resume picks up preference changes made by other screens, such as a new
        // User_KodeBarcode saved by a login.
        refreshBarcode();
    }

}
