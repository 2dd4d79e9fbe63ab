/*
 * Shows one Product passed as a parcelable extra and offers actions on its media: view it through
 * WebViewActivity, download it and open it in another app, toggle it as a favorite, or share its
 * link with a send intent. onCreate fills the text rows and hides the media rows when there is no
 * media. It picks play or view wording and icons from the mime type and loads a header image; the
 * play button appears only after that image finishes loading. Clicks are dispatched by comparing
 * the clicked view with stored row views, and the shared downloader reports errors to onFailure.
 */
package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.FavoriteProducts;
import com.drarivio.android.ui.utils.ProductMediaDownloader;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.entities.Product;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProductDetails extends DrarivioBaseActivity implements View.OnClickListener, ProductMediaDownloader.OnFailureListener
{
  public static final String EXTRA_PRODUCT = "com.drarivio.android.ui.activities.ProductDetails.EXTRA_PRODUCT";

  private static final int PRODUCT_ACTION_VIEW = 0;
  private static final int PRODUCT_ACTION_PLAY = 1;
  /**
   * Matched exactly against the stored mime type, with no lower-casing. For these types the view
   * row and the header button stay hidden, and onViewDocument returns early.
   */
  private static final Set<String> sUnviewableMimeTypes = new HashSet<String>(Arrays.asList("text/csv", "video/quicktime"));

  /**
   * Receives this activity for both constructor arguments; the activity implements the
   * downloader's failure listener, and onDestroy calls cancel on it.
   */
  private final ProductMediaDownloader mProductMediaDownloader = new ProductMediaDownloader(this, this);

  private Product mProduct;
  private FavoriteProducts mFavorites;

  private View mOpenInView;
  private View mViewDocumentView;
  private View mSetFavoriteView;
  private View mSendEmailView;
  private TextView mFavoriteTitle;
  private ImageView mFavoriteIcon;
  private ImageView mHeaderPlayButton;
  private ProgressBar mOpenInProgressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // These are set before super.onCreate so the base class sees them. A metric name extra or a
    // title extra still overrides the matching value there, and "Document Details" becomes the ad
    // context unless an ad context extra is given.
    setPageName("Document Details");
    setPageTitle("Details");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_product_details);

    mFavorites = FavoriteProducts.getInstance(this);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      // The base onResume later sets the title again from the page title, which a title extra can
      // replace.
      actionBar.setTitle("Details");
    }

    // populate all the fields
    mProduct = getIntent().getParcelableExtra(EXTRA_PRODUCT);

    // With no product extra the activity closes at once; returning skips all the setup below,
    // which uses mProduct.
    if (mProduct == null)
    {
      finish();
      return;
    }

    if (mProduct.getMedia() != null && mProduct.getMedia().getMimeType().equals("text/html"))
    {
      setTextViewText(R.id.open_in_title, "Open in Browser");
    }
    else
    {
      setTextViewText(R.id.open_in_title, "Open In...");
    }

    setTextViewText(R.id.title, mProduct.getTitle());
    setTextViewText(R.id.date_created, dateToString(mProduct.getIntroDate()));
    setTextViewText(R.id.date_modified, dateToString(mProduct.getRevDate()));
    setTextViewText(R.id.product_details, mProduct.getDescription());

    mSetFavoriteView = findViewById(R.id.row_favorite);
    mSetFavoriteView.setOnClickListener(this);
    mFavoriteIcon = (ImageView) findViewById(R.id.favorite_icon);
    mFavoriteTitle = (TextView) findViewById(R.id.favorite_title);
    // Needs mFavorites and both favorite views assigned above.
    updateFavorite();

    // products that aren't emailable shouldn't be able to be shared
    mSendEmailView = findViewById(R.id.row_send_email);
    mSendEmailView.setOnClickListener(this);
    // The media check below can hide this row again, even for an emailable product.
    mSendEmailView.setVisibility(mProduct.isEmailable() ? View.VISIBLE : View.GONE);

    mOpenInView = findViewById(R.id.row_open_in);
    mOpenInView.setOnClickListener(this);

    mViewDocumentView = findViewById(R.id.row_view_document);
    mViewDocumentView.setOnClickListener(this);

    // products without media have nothing to show, open or send
    if (mProduct.getMedia() == null)
    {
      findViewById(R.id.product_header).setVisibility(View.GONE);
      mOpenInView.setVisibility(View.GONE);
      mViewDocumentView.setVisibility(View.GONE);
      mSendEmailView.setVisibility(View.GONE);
      // Returning here leaves mHeaderPlayButton and mOpenInProgressBar null.
      return;
    }

    mHeaderPlayButton = (ImageView) findViewById(R.id.header_play_button);
    mHeaderPlayButton.setOnClickListener(this);
    mHeaderPlayButton.setVisibility(View.GONE);

    ((TextView) findViewById(R.id.view_document_title)).setText(getTitleForAction());
    ImageView viewDocumentIcon = (ImageView) findViewById(R.id.view_document_icon);

    // Only video and audio get play artwork; images, web pages and all other types get view
    // artwork.
    if (getProductAction() == PRODUCT_ACTION_PLAY)
    {
      mHeaderPlayButton.setImageResource(R.drawable.play_button);
      viewDocumentIcon.setImageResource(R.drawable.ic_play);
    }
    else
    {
      mHeaderPlayButton.setImageResource(R.drawable.view_button);
      viewDocumentIcon.setImageResource(R.drawable.ic_pageview);
    }

    // some mime types can't be viewed in the app
    if (sUnviewableMimeTypes.contains(mProduct.getMedia().getMimeType()))
    {
      mViewDocumentView.setVisibility(View.GONE);
    }
    else
    {
      mViewDocumentView.setVisibility(View.VISIBLE);
    }

    // play button initially off while loading the image (or if there is no image)
    mHeaderPlayButton.setVisibility(View.GONE);
    final View header = findViewById(R.id.product_header);
    final ImageView headerImageView = (ImageView) findViewById(R.id.header_image_view);
    final ProgressBar imageLoadingProgressBar = (ProgressBar) findViewById(R.id.header_image_progress_bar);

    Media media = mProduct.getMedia();
    // An absent or empty image URL hides the whole header, so the play button is never shown.
    if (media != null && media.getImageUrl() != null && media.getImageUrl().length() > 0)
    {
      ImageLoader.getInstance().displayImage(media.getImageUrl(), headerImageView, new ImageLoadingListener()
      {

        @Override
        public void onLoadingStarted(String imageUri, View view)
        {
          imageLoadingProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
        {
          // Hiding the header on failure also keeps the play button hidden for good.
          header.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
          imageLoadingProgressBar.setVisibility(View.GONE);

          // only scale image down as needed
          if (loadedImage.getWidth() > view.getWidth())
          {
            // Example: a 1000x600 bitmap in a 500-pixel-wide view gives a ratio of 0.5 and a
            // height of ceil(300) = 300, which keeps the aspect ratio. A bitmap no wider than the
            // view leaves the layout height unchanged.
            double desiredToActualWidthRatio = (double) view.getWidth() / (double) loadedImage.getWidth();
            view.getLayoutParams().height = (int) Math.ceil(loadedImage.getHeight() * desiredToActualWidthRatio);
            view.requestLayout();
          }
          // Copies the view row's visibility, so the header button appears only for mime types
          // that can be viewed in the app.
          mHeaderPlayButton.setVisibility(mViewDocumentView.getVisibility());
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view)
        {
          header.setVisibility(View.GONE);
          imageLoadingProgressBar.setVisibility(View.GONE);
        }
      });
    }
    else
    {
      header.setVisibility(View.GONE);
    }

    mOpenInProgressBar = (ProgressBar) findViewById(R.id.open_in_progress_bar);
  }

  /**
   * Null or empty text shows the placeholder. Because dateToString returns null for a missing
   * date, missing dates show the placeholder too.
   */
  private void setTextViewText(int viewId, final String str)
  {
    String tempStr = str;
    if (tempStr == null || tempStr.length() == 0)
    {
      tempStr = "Not available.";
    }
    TextView textView = (TextView) findViewById(viewId);
    textView.setText(tempStr);
  }

  private String dateToString(Date date)
  {
    if (date == null)
    {
      return null;
    }

    // Formats in the device's default locale and time zone, using medium date and time styles.
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
  }

  private void updateFavorite()
  {
    if (isFavorite())
    {
      mFavoriteIcon.setImageResource(R.drawable.ic_favorite_selected);
      mFavoriteTitle.setText("Remove from Favorites");
    }
    else
    {
      mFavoriteIcon.setImageResource(R.drawable.ic_favorite_unselected);
      mFavoriteTitle.setText("Add to Favorites");
    }
  }

  /**
   * Tests the lower-cased mime type in order, so any video/, audio/ or image/ prefix decides the
   * title. Any other type, for example application/pdf, falls through to the document title.
   */
  private String getTitleForAction()
  {
    String mimeTypeLowerCase = mProduct.getMedia().getMimeType().toLowerCase();
    if (mimeTypeLowerCase.startsWith("video"))
    {
      return "Play this Video";
    }

    if (mimeTypeLowerCase.startsWith("audio"))
    {
      return "Play this Audio";
    }

    if (mimeTypeLowerCase.startsWith("image"))
    {
      return "View this Image";
    }

    if (mimeTypeLowerCase.equals("text/html"))
    {
      return "View this Site";
    }

    return "View this Document";
  }

  /**
   * Only the video and audio prefixes map to play; the result chooses the header and row icons in
   * onCreate.
   */
  private int getProductAction()
  {
    String mimeTypeLowerCase = mProduct.getMedia().getMimeType().toLowerCase();
    if (mimeTypeLowerCase.startsWith("video") || mimeTypeLowerCase.startsWith("audio"))
    {
      return PRODUCT_ACTION_PLAY;
    }

    return PRODUCT_ACTION_VIEW;
  }

  private boolean isFavorite()
  {
    return mFavorites.contains(mProduct);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Runs after the base class has dismissed any progress dialog and sent its exit metric.
    mProductMediaDownloader.cancel();
  }

  @Override
  public void onClick(View v)
  {
    // Views are compared by identity with the fields set in onCreate. A null field, as the header
    // button is for a product without media, never matches a clicked view.
    if (v == mOpenInView)
    {
      onOpenIn();
    }
    else if (v == mViewDocumentView || v == mHeaderPlayButton)
    {
      onViewDocument();
    }
    else if (v == mSetFavoriteView)
    {
      onToggleFavorite();
    }
    else if (v == mSendEmailView)
    {
      onSendEmail();
    }
  }

  private void onOpenIn()
  {
    final String mimeTypeLowerCase = mProduct.getMedia().getMimeType().toLowerCase();
    Media media = mProduct.getMedia();

    // Web pages skip the download and go straight to whatever app handles the media URL.
    if (mimeTypeLowerCase.equals("text/html"))
    {
      Uri uri = Uri.parse(media.getUrl());
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
      return;
    }

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setType(mimeTypeLowerCase);

    // Checks, with a type-only VIEW intent, that some app accepts this mime type before
    // downloading, so no download starts when nothing could open the file.
    List<ResolveInfo> info = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    final View view = findViewById(android.R.id.content);

    if (info.size() <= 0)
    {
      Snackbar.make(view, "There are no installed applications that can open this document.", Snackbar.LENGTH_SHORT).show();
    }
    else
    {
      // mOpenInProgressBar is passed as the progress indicator. On success the callback gets a Uri
      // for the downloaded copy; errors reach onFailure.
      mProductMediaDownloader.download(mProduct, mOpenInProgressBar, new ProductMediaDownloader.OnSuccessListener()
      {

        @Override
        public void onSuccess(Uri localUri)
        {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
          {
            // Normalizing lower-cases the Uri scheme and the mime type before the intent is
            // matched.
            intent.setDataAndTypeAndNormalize(localUri, mimeTypeLowerCase);
          }
          else
          {
            // setDataAndTypeAndNormalize is not available before Jelly Bean
            intent.setDataAndType(localUri, mimeTypeLowerCase);
          }
          // Lets the chosen app read the downloaded Uri.
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

          Intent openIntent = Intent.createChooser(intent, "Open In...");
          // Resolves the plain intent, not the chooser, so the snackbar appears when no app
          // matches the downloaded Uri together with its type.
          if (intent.resolveActivity(ProductDetails.this.getPackageManager()) != null)
          {
            ProductDetails.this.startActivity(openIntent);
          }
          else
          {
            Snackbar.make(view, "There are no installed applications that can open this document.", Snackbar.LENGTH_SHORT).show();
          }
        }
      });
    }
  }

  private void onViewDocument()
  {
    Media media = mProduct.getMedia();
    // The check uses the mime type as stored, not lower-cased.
    if (sUnviewableMimeTypes.contains(media.getMimeType()))
    {
      return;
    }

    String url = media.getUrl();

    // Example: a PDF's URL is percent-encoded in UTF-8 and appended as the url parameter of the
    // embedded Google Docs viewer. Video, audio, image and HTML URLs load directly.
    if (productShouldEmbed())
    {
      try
      {
        url = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
      }
      catch (UnsupportedEncodingException ex)
      {
        // UTF-8 is always supported so this will never happen
        throw new RuntimeException(ex);
      }
    }

    Intent intent = new Intent(ProductDetails.this, WebViewActivity.class);
    intent.setData(Uri.parse(url));
    intent.putExtra(EXTRA_ACTIVITY_TITLE, mProduct.getTitle());
    startActivity(intent);
  }

  private void onToggleFavorite()
  {
    if (isFavorite())
    {
      mFavorites.remove(mProduct);
    }
    else
    {
      mFavorites.add(mProduct);
    }

    // Refreshes the row icon and label from the favorites store's new state.
    updateFavorite();
  }

  private void onSendEmail()
  {
    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("text/plain");
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mProduct.getTitle());
    // Shares the remote media URL, not a downloaded copy. This row is shown only for emailable
    // products that have media.
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Download " + mProduct.getTitle() + " at " + mProduct.getMedia().getUrl());
    // Starts ACTION_SEND directly, without a chooser.
    startActivity(emailIntent);
  }

  /**
   * The Google docs viewer should be used to view the doc, as long as it isn't a video, audio, image or web page.
   *
   * @return true if the product should use the Google viewer
   */
  private boolean productShouldEmbed()
  {
    // Uses the same prefixes as getTitleForAction, so every type that would get a document title
    // is embedded.
    String mimeTypeLowerCase = mProduct.getMedia().getMimeType().toLowerCase();
    if (mimeTypeLowerCase.startsWith("video"))
    {
      return false;
    }
    if (mimeTypeLowerCase.startsWith("audio"))
    {
      return false;
    }
    if (mimeTypeLowerCase.startsWith("image"))
    {
      return false;
    }
    if (mimeTypeLowerCase.equals("text/html"))
    {
      return false;
    }

    return true;
  }

  @Override
  public void onFailure(Throwable ex)
  {
    // Logs the full stack trace, then shows the message in an indefinite snackbar that stays until
    // it is dismissed or replaced.
    Log.e("ProductDetails", "exception", ex);
    // show a snackbar with the error message
    Snackbar.make(findViewById(android.R.id.content), ex.getLocalizedMessage(), Snackbar.LENGTH_INDEFINITE).show();
  }
}
