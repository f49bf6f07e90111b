/*
 * Downloads a publication's preview archive, extracts it, turns its info.xml into preview records
 * with shadow-framed images, and stores them in the database. obtainPreviews starts a file
 * download. On success, unarchivePreview extracts the archive into the publication's preview root
 * and starts a ParsePreviewTask on that folder. The task parses and composes images off the main
 * thread, replaces the stored previews, sets the publication's previews availability, and then
 * reports to the caller's listener from onPostExecute. The single shared instance holds the
 * running download, the running parse task and the last context given, so release can cancel
 * whichever step is in progress.
 */
package com.brisanor.android.le.stores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.models.database.DaoSession;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationPreview;
import com.brisanor.android.le.models.database.PublicationPreviewDao;
import com.brisanor.android.le.models.database.PublicationPreviewsAvailability;
import com.brisanor.android.network.requests.FileDownloadNetworkRequest;
import com.brisanor.android.network.requests.NetworkRequest;
import com.bravedex.utils.Unarchiver;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import sk.brisanor.android.debug.R;

public class PublicationPreviewsStore
{
    private static final String TAG = "PublicationPreviewsStore";
    private static final Logger logger = LoggerFactory.getLogger(PublicationPreviewsStore.class);

    /**
     * Outcome callback for obtainPreviews: onComplete receives the List<PublicationPreview> built
     * by the parse step, while onError gets the download or unarchive throwable, or null when
     * parsing produced no list.
     */
    public interface PreviewDownloaderListener
    {
        void onComplete(Object response);

        void onError(Throwable error);
    }

    /**
     * Internal callback from ParsePreviewTask, invoked from onPostExecute once per run that is not
     * cancelled.
     */
    public interface ParsePreviewListener
    {
        void onCompleted(List<PublicationPreview> previews);

        void onError();
    }

    /**
     * Created lazily on the first getInstance call and then reused, so every caller shares the
     * fields below.
     */
    private static PublicationPreviewsStore instance = null;

    /**
     * Set once unarchiving succeeds and cleared by the parse listener or by release; release
     * cancels it if it is still set.
     */
    private ParsePreviewTask mParseTask = null;
    /**
     * Non-null only while a download is in flight; both completion paths and release reset it to
     * null.
     */
    private FileDownloadNetworkRequest mPreviewDownloadNetworkRequest;
    /**
     * Last context passed to obtainPreviews; unarchivePreview reads it when building the parse
     * task, so a newer call replaces the context used by a download that is still pending.
     */
    private Context mContext;

    public static PublicationPreviewsStore getInstance()
    {
        if (instance == null)
        {
            instance = new PublicationPreviewsStore();
        }

        return instance;
    }

    /**
     * The archive is written to the application cache as "<recordId>.download", so record id 42
     * gives "<cacheDir>/42.download". Completion is asynchronous and the listener may be null.
     * Each call replaces the stored request, so release only cancels the latest one.
     */
    public void obtainPreviews(final Publication publication, final PreviewDownloaderListener listener, Context context)
    {
        mContext = context;
        final String downloadDestination = ApplicationManager.getInstance().getApplicationCacheDirPath() + "/" + Long.valueOf(publication.getRecordId()).toString() + ".download";

        mPreviewDownloadNetworkRequest = new FileDownloadNetworkRequest(publication.getLibraryZIPURL(), downloadDestination);
        mPreviewDownloadNetworkRequest.runWithCompletionHandler(new NetworkRequest.CompletionHandler()
        {
            @Override
            public void onSuccess(Object response)
            {
                logger.debug("Download preview network request completed and start unarchive");

                // Unarchiving starts before the request reference is dropped; the archive file at
                // downloadDestination is deleted by unarchivePreview whatever the outcome.
                unarchivePreview(downloadDestination, publication, listener);
                mPreviewDownloadNetworkRequest = null;
            }

            @Override
            public void onError(Throwable error)
            {
                logger.error("Download preview network request error", error);

                if (listener != null)
                {
                    listener.onError(error);
                }

                mPreviewDownloadNetworkRequest = null;
            }
        });
    }

    /**
     * Returns the publication's previews sorted by their Order column, and maps an empty result to
     * null, so callers test for null rather than for an empty list.
     */
    public List<PublicationPreview> getPreviewsViaPublication(Publication publication)
    {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        PublicationPreviewDao dao = session.getPublicationPreviewDao();
        QueryBuilder<PublicationPreview> queryBuilder = dao.queryBuilder();

        queryBuilder.where(PublicationPreviewDao.Properties.Fk_publication_id.eq(publication.getId()));
        queryBuilder.orderAsc(PublicationPreviewDao.Properties.Order);

        List<PublicationPreview> previews = queryBuilder.list();

        if (previews == null | !(previews.size() > 0))
        {
            previews = null;
        }

        return previews;
    }

    /**
     * Reads through the readable session and deletes through the writable session in one
     * transaction; returns true only when at least one preview existed and was deleted.
     */
    public boolean deletePreviewsByPublication(Publication publication)
    {
        boolean deleted;
        List<PublicationPreview> previews = getPreviewsViaPublication(publication);

        if ((previews != null) && !previews.isEmpty())
        {
            PublicationPreviewDao dao = LibraryPersistentStore.getInstance().getWritableSession().getPublicationPreviewDao();
            dao.deleteInTx(previews);

            deleted = true;
        }
        else deleted = false;

        return deleted;
    }

    /**
     * cancel(false) does not interrupt the worker thread; the task notices through its isCancelled
     * checks. A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the outer
     * listener gets no callback after release.
     */
    public void release()
    {
        if (mParseTask != null)
        {
            mParseTask.cancel(false);
            mParseTask = null;
        }

        if (mPreviewDownloadNetworkRequest != null)
        {
            mPreviewDownloadNetworkRequest.cancel();
            mPreviewDownloadNetworkRequest = null;
        }
    }

    /**
     * Extracts into publication.getPreviewRootPath(), which then serves as the parse task's base
     * path. The downloaded archive is deleted on both success and failure.
     */
    protected void unarchivePreview(final String downloadPath, final Publication publication, final PreviewDownloaderListener listener)
    {
        final String unarchiveDestination = publication.getPreviewRootPath();
        Unarchiver unarchiver = new Unarchiver(downloadPath, unarchiveDestination);

        unarchiver.unarchiveWithCompletionHandler(new Unarchiver.CompletionHandler()
        {
            @Override
            public void onSuccess(Object response)
            {
                File downloadedFile = new File(downloadPath);
                downloadedFile.delete();

                logger.debug("Unarchive preview completed and start parse");

                // The parse task uses the shared mContext to load shadow drawables and resources.
                // Its listener forwards the result and clears mParseTask so release does not
                // cancel a finished task.
                mParseTask = new ParsePreviewTask(publication, mContext, new ParsePreviewListener()
                {
                    @Override
                    public void onCompleted(List<PublicationPreview> previews)
                    {
                        logger.debug("Parse preview completed");

                        if (listener != null)
                        {
                            listener.onComplete(previews);
                        }

                        mParseTask = null;
                    }

                    @Override
                    public void onError()
                    {
                        logger.debug("Parse preview error");

                        if (listener != null)
                        {
                            // Parse failures carry no throwable, so the outer listener receives
                            // null here.
                            listener.onError(null);
                        }

                        mParseTask = null;
                    }
                });
                mParseTask.execute(unarchiveDestination);
            }

            @Override
            public void onError(Throwable error)
            {
                File downloadedFile = new File(downloadPath);
                downloadedFile.delete();

                if (listener != null)
                {
                    listener.onError(error);
                }

                logger.error("Unarchive preview error", error);
            }
        });
    }

    /**
     * Runs on the parse task's background thread. With a non-empty list, the old previews are
     * deleted before the new ones are inserted, so re-downloading replaces them. With a null or
     * empty list, only the availability flag changes to NOT_AVAILABLE, and any stored previews
     * stay in place.
     */
    protected void insertNewPreviews(List<PublicationPreview> previews, Publication publication)
    {
        if ((previews != null) && !previews.isEmpty())
        {
            deletePreviewsByPublication(publication);

            PublicationPreviewDao dao = LibraryPersistentStore.getInstance().getWritableSession().getPublicationPreviewDao();
            dao.insertInTx(previews);

            publication.setPreviewsAvailabilityEnum(PublicationPreviewsAvailability.AVAILABLE);
            publication.update();
        }
        else
        {
            publication.setPreviewsAvailabilityEnum(PublicationPreviewsAvailability.NOT_AVAILABLE);
            publication.update();
        }
    }

    /* ==========================================================================
        PARSE PREVIEW TASK
    ========================================================================== */
    public class ParsePreviewTask extends AsyncTask<String, Void, List<PublicationPreview>>
    {
        /**
         * Element names in info.xml are compared case-insensitively against these constants.
         */
        private static final String PUBLICATION = "publication";
        private static final String PREVIEWS = "previews";
        private static final String PREVIEW = "preview";
        private static final String TITLE = "title";
        private static final String DESCRIPTION = "description";

        private Publication mPublication;
        /**
         * Extraction folder from params[0]; readPreview prefixes each image src with it.
         */
        private String mBasePath;

        private ParsePreviewListener mListener;
        /**
         * Separate from the outer class's mContext and fixed at construction, so later
         * obtainPreviews calls do not affect a running task.
         */
        private Context mContext;
        /**
         * Created once per run in doInBackground and shared by parse, read, readPreviews and
         * readPreview, which advance it in turn.
         */
        private XmlPullParser mParser;

        public ParsePreviewTask(Publication publication, Context context, ParsePreviewListener listener)
        {
            mPublication = publication;
            mContext = context;
            mListener = listener;
        }

        /**
         * Returns null when cancelled, when info.xml is missing, or when parsing yields no list;
         * onPostExecute turns null into onError. Previews parsed before a late cancellation are
         * cleared and never stored.
         */
        @Override
        protected List<PublicationPreview> doInBackground(String... params)
        {
            if (isCancelled())
            {
                return null;
            }

            List<PublicationPreview> result = null;

            mBasePath = params[0];
            // The descriptor is always read from "<base>/info.xml" at the root of the extracted
            // archive.
            File file = new File(mBasePath + "/info.xml");
            InputStream inputStream = null;

            try
            {
                inputStream = new FileInputStream(file);
            }
            catch (FileNotFoundException e)
            {
                // The stream is still null when the open fails, so this call does nothing.
                closeInputStream(inputStream);
                return null;
            }

            mParser = instantiateParser();
            result = parse(inputStream);

            if (isCancelled())
            {
                closeInputStream(inputStream);
                releasePreviews(result);
                return null;
            }

            // A non-null but empty list still reaches insertNewPreviews, which marks the
            // publication NOT_AVAILABLE, and the listener still gets onCompleted with that empty
            // list.
            if (result != null)
            {
                insertNewPreviews(result, mPublication);
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<PublicationPreview> result)
        {
            if (result != null)
            {
                if (mListener != null)
                {
                    mListener.onCompleted(result);
                }
            }
            else
            {
                if (mListener != null)
                {
                    mListener.onError();
                }
            }
        }

        /**
         * Only calls super, so the listener is not notified when the task is cancelled.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        /*
            Parse
         */
        protected List<PublicationPreview> parse(InputStream inputStream)
        {
            // nextTag positions the parser on the root start tag before read runs. Parse errors
            // are logged and give null. The stream is closed in the finally block, so the later
            // closeInputStream call in doInBackground closes it a second time.
            if (inputStream == null || isCancelled())
            {
                return null;
            }

            List<PublicationPreview> previews = null;

            try
            {
                mParser.setInput(inputStream, null);
                mParser.nextTag();

                previews = read();
            }
            catch (XmlPullParserException e)
            {
                logger.error("Parse error", e);
            }
            catch (IOException e)
            {
                logger.error("Parse error", e);
            }
            finally
            {
                closeInputStream(inputStream);
            }

            return previews;
        }

        /**
         * The root must be <publication>, or require throws and the method returns null. The whole
         * document is scanned, and the list from a <previews> element is kept; a later <previews>
         * element replaces an earlier one.
         */
        private List<PublicationPreview> read()
        {
            if (isCancelled())
            {
                return null;
            }

            List<PublicationPreview> previews = null;

            try
            {
                mParser.require(XmlPullParser.START_TAG, null, PUBLICATION);
                String name = mParser.getName();

                while (mParser.next() != XmlPullParser.END_DOCUMENT)
                {
                    name = mParser.getName();

                    if (isCancelled())
                    {
                        return null;
                    }

                    if (mParser.getEventType() == XmlPullParser.START_TAG)
                    {
                        if (name.equalsIgnoreCase(PREVIEWS))
                        {
                            previews = readPreviews();
                        }
                    }
                }
            }
            catch (XmlPullParserException e)
            {
                logger.error("Read Preview error", e);
            }
            catch (IOException e)
            {
                logger.error("Read Preview error", e);
            }

            return previews;
        }

        /**
         * order counts only previews that were kept, so a skipped image leaves no gap. For
         * example, three preview elements whose second image fails to decode get orders 0 and 1.
         * The list is created at the first preview tag, so <previews/> with no children gives
         * null. The loop ends at the first end tag it meets, so each child must be a preview
         * element that readPreview consumes up to its own end tag. On an exception, the previews
         * gathered so far are returned.
         */
        private List<PublicationPreview> readPreviews()
        {
            if (isCancelled())
            {
                return null;
            }

            int order = 0;
            List<PublicationPreview> previews = null;

            try
            {
                mParser.require(XmlPullParser.START_TAG, null, PREVIEWS);

                while (mParser.next() != XmlPullParser.END_TAG)
                {
                    if (isCancelled())
                    {
                        return null;
                    }

                    if ((mParser.getEventType() == XmlPullParser.START_TAG) && mParser.getName().equalsIgnoreCase(PREVIEW))
                    {

                        if (previews == null)
                        {
                            previews = new ArrayList<>();
                        }

                        PublicationPreview preview = readPreview();
                        if (preview != null)
                        {
                            preview.setOrder(order);

                            previews.add(preview);
                            order++;
                        }
                    }
                }

                mParser.require(XmlPullParser.END_TAG, null, PREVIEWS);
            }
            catch (XmlPullParserException e)
            {
                logger.error("Read Previews error", e);
            }
            catch (IOException e)
            {
                logger.error("Read Previews error", e);
            }

            return previews;
        }

        private PublicationPreview readPreview()
        {
            if (isCancelled())
            {
                return null;
            }

            PublicationPreview preview = null;
            String name;

            try
            {
                mParser.require(XmlPullParser.START_TAG, null, PREVIEW);
                // The src attribute is appended with no separator added, so base "/p" with src
                // "/a.png" gives "/p/a.png".
                String src = mBasePath + mParser.getAttributeValue(null, "src");

                Bitmap bmp = BitmapFactory.decodeFile(src);

                if (bmp == null)
                {
                    // Its title and description are passed over, so the caller goes on with the
                    // next preview element
                    for (int depth = 1, event = 0; depth > 0 && event != XmlPullParser.END_DOCUMENT; )
                    {
                        event = mParser.next();
                        // depth starts at 1 because the parser sits on the preview start tag. For
                        // <preview><title>t</title></preview>: START title gives 2, the text
                        // leaves 2, END title gives 1, END preview gives 0, and the loop stops on
                        // the preview's own end tag, which is where readPreviews expects it.
                        depth += (event == XmlPullParser.START_TAG) ? 1 : (event == XmlPullParser.END_TAG) ? -1 : 0;
                    }
                    return null;
                }

                if (isCancelled())
                {
                    return null;
                }

                // createCombineBitmap returns null only when the task is cancelled, so a null here
                // means the run is being abandoned.
                bmp = createCombineBitmap(bmp);
                if (bmp == null)
                {
                    return null;
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                if (bmp != null)
                {
                    // PNG is lossless, so the quality value 100 has no effect on the stored bytes.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }

                preview = new PublicationPreview();
                preview.setPublication(mPublication);
                preview.setImage(stream.toByteArray());

                // nextText leaves the parser on the child's end tag, so the next call moves past
                // it, and the loop ends on the preview's own end tag. Children other than title
                // and description are left unread.
                while (mParser.next() != XmlPullParser.END_TAG)
                {
                    if (isCancelled())
                    {
                        if (preview != null)
                        {
                            preview.clear();
                        }
                        return null;
                    }

                    if (mParser.getEventType() == XmlPullParser.START_TAG)
                    {
                        name = mParser.getName();

                        if (name.equalsIgnoreCase(TITLE))
                        {
                            preview.setTitle(mParser.nextText());
                        }
                        else if (name.equalsIgnoreCase(DESCRIPTION))
                        {
                            preview.setDescription(mParser.nextText());
                        }
                    }
                }

                mParser.require(XmlPullParser.END_TAG, null, PREVIEW);

            }
            catch (XmlPullParserException e)
            {
                logger.error("Read Preview error", e);
            }
            catch (IOException e)
            {
                logger.error("Read Preview error", e);
            }

            // If an exception occurs after the image is set, the preview is returned with its
            // image but possibly without a title or description, and the exception is only logged.
            return preview;
        }

        /**
         * Builds a white canvas that is wider than the image by the two side shadows and taller by
         * the scaled bottom shadow. For example, a 200x300 image, a 100x10 bottom shadow, side
         * padding 20 and 15x400 side shadows: the bottom shadow scales by 2 to 200x20. The side
         * factor is 280/400=0.7, giving 10x280. The canvas is 220x320, the right shadow sits at x
         * 210, the bottom shadow at (10,300), and the image at (10,0).
         */
        protected Bitmap createCombineBitmap(Bitmap bmp)
        {
            if (isCancelled())
            {
                return null;
            }

            Bitmap bottomShadow = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.preview_item_bottom_shadow);

            if (isCancelled())
            {
                return null;
            }

            Bitmap leftShadow;
            Bitmap rightShadow;

            // Large-layout devices use the "double" side shadow drawables; the bottom shadow is
            // the same on every device.
            boolean isTablet = mContext.getResources().getBoolean(com.brisanor.android.cmn.R.bool.is_large_layout);
            if (isTablet)
            {
                leftShadow = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.preview_item_left_shadow_double);
                rightShadow = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.preview_item_right_shadow_double);
            }
            else
            {
                leftShadow = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.preview_item_left_shadow);
                rightShadow = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.preview_item_right_shadow);
            }

            if (isCancelled())
            {
                return null;
            }

            int sideShadowPaddingTop = mContext.getResources().getDimensionPixelSize(R.dimen.preview_item_side_shadow_padding_top);

            // Resize 'bottomShadow' to width equal to 'bmp' width
            Bitmap finalBottomShadow = bottomShadow;
            float sizeXFactor = (float) bmp.getWidth() / (float) finalBottomShadow.getWidth();

            int finalWidth = (int) (finalBottomShadow.getWidth() * sizeXFactor);
            int finalHeight = (int) (finalBottomShadow.getHeight() * sizeXFactor);

            finalBottomShadow = Bitmap.createScaledBitmap(finalBottomShadow, finalWidth, finalHeight, true);

            // Shrink 'leftShadow' if it is taller than 'bmp' below the top padding
            Bitmap finalLeftShadow = leftShadow;

            float finalLeftShadowHeightFIT = bmp.getHeight() - sideShadowPaddingTop;
            float sizeYLeftShadowFactor = finalLeftShadowHeightFIT / finalLeftShadow.getHeight();

            int finalWidthLeftShadow = finalLeftShadow.getWidth();
            int finalHeightLeftShadow = finalLeftShadow.getHeight();

            // Side shadows are only shrunk, never enlarged; both dimensions keep the same factor,
            // so aspect ratio is kept, and the int casts round down.
            if (sizeYLeftShadowFactor < 1)
            {
                finalWidthLeftShadow = (int) (finalLeftShadow.getWidth() * sizeYLeftShadowFactor);
                finalHeightLeftShadow = (int) (finalLeftShadow.getHeight() * sizeYLeftShadowFactor);
            }

            finalLeftShadow = Bitmap.createScaledBitmap(finalLeftShadow, finalWidthLeftShadow, finalHeightLeftShadow, true);

            // Shrink 'rightShadow' if it is taller than 'bmp' below the top padding
            Bitmap finalRightShadow = rightShadow;

            float finalRightShadowHeightFIT = bmp.getHeight() - sideShadowPaddingTop;
            float sizeYRightShadowFactor = finalRightShadowHeightFIT / finalRightShadow.getHeight();

            int finalWidthRightShadow = finalRightShadow.getWidth();
            int finalHeightRightShadow = finalRightShadow.getHeight();

            if (sizeYRightShadowFactor < 1)
            {
                finalWidthRightShadow = (int) (finalRightShadow.getWidth() * sizeYRightShadowFactor);
                finalHeightRightShadow = (int) (finalRightShadow.getHeight() * sizeYRightShadowFactor);
            }

            finalRightShadow = Bitmap.createScaledBitmap(finalRightShadow, finalWidthRightShadow, finalHeightRightShadow, true);

            // Create new image

            int canvasWidth = bmp.getWidth() + finalWidthLeftShadow + finalWidthRightShadow;
            int canvasHeight = bmp.getHeight() + finalHeight;

            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap comboBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, conf);

            // Create canvas for Combine bitmaps

            Paint selectedColor = new Paint();
            selectedColor.setColor(Color.WHITE);

            Canvas comboImage = new Canvas(comboBitmap);
            // An ARGB_8888 bitmap starts transparent, so the white fill gives an opaque background
            // under the shadows and the image.
            comboImage.drawRect(0, 0, canvasWidth, canvasHeight, selectedColor);

            // Draw Left Shadow

            int positionLeft = 0;
            int positionTop = 0;
            comboImage.drawBitmap(finalLeftShadow, positionLeft, positionTop, null);

            // Draw Right Shadow

            positionLeft = canvasWidth - finalWidthRightShadow;
            positionTop = 0;
            comboImage.drawBitmap(finalRightShadow, positionLeft, positionTop, null);

            // Draw Bottom Shadow
            positionLeft = (canvasWidth - finalWidth) / 2;
            positionTop = canvasHeight - finalHeight; // align to the bottom edge
            comboImage.drawBitmap(finalBottomShadow, positionLeft, positionTop, null);

            // Draw Normal Bitmap to Center

            positionLeft = (canvasWidth - bmp.getWidth()) / 2;
            positionTop = 0;
            // The image is drawn last, so it covers any part of a shadow that overlaps it.
            comboImage.drawBitmap(bmp, positionLeft, positionTop, null);

            return comboBitmap;
        }

        /* ==========================================================================
            Parse Helpers
         ========================================================================== */
        protected XmlPullParser instantiateParser()
        {
            // Returns null if the factory cannot be created, and the exception is discarded. With
            // namespace awareness on, the require calls that pass a null namespace match tags in
            // any namespace.
            XmlPullParser parser = null;

            try
            {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);

                parser = factory.newPullParser();
            }
            catch (XmlPullParserException e)
            {
            }

            return parser;
        }

        protected void closeInputStream(InputStream inputStream)
        {
            // A null stream is ignored; close failures are only printed, so callers can call this
            // after a stream is already closed.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        protected void releasePreviews(List<PublicationPreview> previews)
        {
            // Removes previews from the end of the list and clears each one, leaving the caller's
            // list empty.
            if ((previews != null) && !previews.isEmpty())
            {
                while (!previews.isEmpty())
                {
                    PublicationPreview preview = previews.remove(previews.size() - 1);
                    preview.clear();
                }
            }
        }

    }
}
