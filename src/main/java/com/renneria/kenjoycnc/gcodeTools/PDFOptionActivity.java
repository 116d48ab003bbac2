/*
 * Shows one page at a time of the PDF named by the "file" extra, and on OK renders that page again
 * at the configured dpi and returns it as a JPEG in the cache directory. onCreate opens a
 * PdfRenderer and shows page 0. showPage then keeps exactly one page and one preview bitmap open,
 * replacing both on every move from the buttons or the page field. clickOk closes the page and
 * renderer itself and nulls them, so onDestroy only closes what is still set. The caller reads the
 * saved path from the "image_file" extra.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renneria.kenjoycnc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * PdfRenderer exists only from API 21, so the whole screen carries that requirement.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PDFOptionActivity extends AppCompatActivity {
    private PdfRenderer renderer;
    private PdfRenderer.Page currentPage;
    private ImageView imageView;
    private Bitmap pageBitmap;
    private String filePath;
    /**
     * Zero-based index of the page on screen; the prev and next buttons step from it.
     */
    private int pageIndex;
    private Button prePageButton;
    private Button nextPageButton;
    private EditText pageEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfoption);

        imageView = (ImageView) findViewById(R.id.imageViewPdf);

        prePageButton = (Button) findViewById(R.id.buttonPrePage);

        nextPageButton = (Button) findViewById(R.id.buttonNextPage);

        //显示的页数
        pageEditText = (EditText)findViewById(R.id.editTextPage);
        pageEditText.setOnEditorActionListener(editorActionListener);

        // With no "file" extra nothing is opened, renderer stays null and no page is shown.
        filePath = getIntent().getStringExtra("file");
        if (filePath != null) {
            renderer = openRenderer(new File(filePath));
            // A file that cannot be opened closes the screen; the caller gets RESULT_CANCELED.
            if (renderer == null) {
                finish();
                return;
            }
            showPage(0);
        }
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    // The field holds the same zero-based index showPage writes, so in a 5-page
                    // file "4" shows the last page and "5" is ignored.
                    int page = Integer.parseInt(pageEditText.getText().toString());
                    // Ignore page numbers outside the document
                    if (renderer != null && page >= 0 && page < renderer.getPageCount()) {
                        showPage(page);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Returning false lets TextView still run its default action for Done.
            return false;
        }
    };

    /**
     * Returns null if the file cannot be opened or parsed; otherwise the renderer takes the
     * descriptor and closes it when the renderer is closed.
     */
    private PdfRenderer openRenderer(File file) {
        PdfRenderer renderer = null;
        try {
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            if (fileDescriptor != null) {
                renderer = new PdfRenderer(fileDescriptor);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return renderer;
    }

    private void showPage(int index) {
        // If there is a current page, close it.
        if (currentPage != null) {
            currentPage.close();
            // PdfRenderer allows only one open page at a time, so the old page must be closed
            // before openPage below.
            pageBitmap.recycle();
        }

        pageIndex = index;

        // Open the page.
        currentPage = renderer.openPage(index);

        // About the page: a pdf page has a defined size in points (1/72 of an inch).
        pageBitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The bitmap has one pixel per point, so a 595 x 842 point page gives a 595 x 842 preview
        // that the ImageView scales.
        currentPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // Display the page
        imageView.setImageBitmap(pageBitmap);

        // Update the page number text view.
        int pageCount = renderer.getPageCount();

        pageEditText.setText("" + index);

        setTitle(MessageFormat.format(getString(R.string.page), index, pageCount));

        // Updates the enabled state of the "prev" and "next" buttons.
        nextPageButton.setEnabled(index < pageCount -1);
        prePageButton.setEnabled(index > 0);
    }

    /**
     * Renders the page shown into a larger bitmap; at 300 dpi the scale is 300 / 72 ≈ 4.17, so a
     * 595-point width becomes round(2479.2) = 2479 pixels.
     */
    public void clickOk(View v) {
        pageBitmap.recycle();

        float scale = GcodeToolsSettings.getInstance().dpi / 72f;

        // About the page: a pdf page has a defined size in points (1/72 of an inch).
        // We create a image with this size but in pixel
        pageBitmap = Bitmap.createBitmap(Math.round(currentPage.getWidth() * scale),
                Math.round(currentPage.getHeight() * scale), Bitmap.Config.ARGB_8888);
        currentPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

        // Only this copy is saved; the render bitmap is recycled straight after.
        Bitmap newBitmap = GcodeToolsUtils.fillWhiteBackground(pageBitmap);
        pageBitmap.recycle();

        // Close resources
        currentPage.close();
        // Nulling both fields after closing keeps onDestroy from closing them twice.
        renderer.close();
        currentPage = null;
        renderer = null;

        File file = null;
        try {
            file = File.createTempFile("PdfPage", ".jpg", getCacheDir());
            file.deleteOnExit();

            OutputStream out = new FileOutputStream(file);
            // Quality 100 keeps JPEG loss to a minimum for the image passed on.
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            newBitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();

            // On a write failure the caller gets no data and RESULT_CANCELED.
            setResult(RESULT_CANCELED);

            finish();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("image_file", file.getPath());

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving without OK still has the page and renderer open; OK has closed them.
        if (currentPage != null) {
            currentPage.close();
        }
        if (renderer != null) {
            renderer.close();
        }
    }

    /**
     * The buttons are disabled at the first and last page, so these steps stay inside 0 to
     * pageCount - 1.
     */
    public void clickPrePage(View v) {
        showPage(pageIndex - 1);
    }

    public void clickNextPage(View v) {
        showPage(pageIndex + 1);
    }
}
