/*
 * Downloads a publication's preview archive into the app cache directory, unpacks it into the
 * publication's preview root, and parses the unpacked info.xml into PublicationPreview objects.
 * Each step starts the next from its success callback: download, then unarchive, then parse, which
 * ends in the listener's onComplete. A failed download or unpack goes to onError. Parse problems
 * are only logged, so the listener may get null or a partial list through onComplete.
 * PreviewParser is an inner class that walks the XML with a pull parser and turns each preview
 * element into an object holding JPEG image bytes, a title and a description.
 */
package com.brisanor.android.le.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationPreview;
import com.brisanor.android.network.requests.FileDownloadNetworkRequest;
import com.brisanor.android.network.requests.NetworkRequest;
import com.bravedex.utils.Unarchiver;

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

public class PreviewDownloader {

    private static final Logger logger = LoggerFactory.getLogger(PreviewDownloader.class);

    private Publication mPublication;
    private PreviewDownloaderListener mListener;

    public PreviewDownloader(Publication publication) {
        super();
        mPublication = publication;
    }

    /**
     * Only the first listener passed in is stored, since mListener is never reset here. Later
     * calls keep reporting to that first listener and ignore the new one.
     */
    public void startDownload(PreviewDownloaderListener completionHandler) {
        if (mListener == null) {
            mListener = completionHandler;
        }

        // The archive is saved as <cache dir>/<recordId>.download, for example ".../42.download"
        // for record 42.
        final String downloadDestination = ApplicationManager.getInstance().getApplicationCacheDirPath()
                + "/" + Long.valueOf(mPublication.getRecordId()).toString() + ".download";

        final FileDownloadNetworkRequest previewDownloadNetworkRequest =
                new FileDownloadNetworkRequest(mPublication.getLibraryZIPURL(), downloadDestination);
        previewDownloadNetworkRequest.runWithCompletionHandler(new NetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object response) {
                unarchivePreview(downloadDestination);
            }

            @Override
            public void onError(Throwable error) {
                mListener.onError(error);
            }
        });

    }

    protected void unarchivePreview(final String downloadPath) {
        final String unarchiveDestination = mPublication.getPreviewRootPath();
        Unarchiver unarchiver = new Unarchiver(downloadPath, unarchiveDestination);
        unarchiver.unarchiveWithCompletionHandler(new Unarchiver.CompletionHandler() {
            @Override
            public void onSuccess(Object response) {
                // The archive is deleted on both unpack outcomes, and before parsing starts. The
                // unpacked files stay under the preview root for PreviewParser to read.
                File downloadedFile = new File(downloadPath);
                downloadedFile.delete();
                parsePreview(unarchiveDestination);
            }

            @Override
            public void onError(Throwable error) {
                File downloadedFile = new File(downloadPath);
                downloadedFile.delete();
                mListener.onError(error);
            }
        });
    }

    /**
     * The listener gets onComplete with the parsed previews. A missing info.xml is only logged,
     * and the listener then gets onComplete with a null response.
     */
    protected void parsePreview(final String destinationPath) {
        List<PublicationPreview> previews = null;
        try {
            // info.xml must sit at the top of the unpacked folder. PreviewParser closes this
            // stream when parsing ends.
            File file = new File(destinationPath + "/info.xml");
            InputStream is = new FileInputStream(file);
            PreviewParser parser = new PreviewParser(destinationPath, mPublication);
            previews = parser.parse(is);
        } catch (FileNotFoundException e) {
            logger.error("Previews info.xml not found");
        }

        mListener.onComplete(previews);
    }

    public interface PreviewDownloaderListener {

        void onComplete(Object response);

        void onError(Throwable error);
    }

    /**
     * Holds one pull parser, set up in the constructor, and steps it through publication, then
     * previews, then preview. Each read method expects the parser on its element's start tag and
     * leaves it on the matching end tag, and the caller's loop depends on that.
     */
    public class PreviewParser {
        private static final String PUBLICATION = "publication";
        private static final String PREVIEWS = "previews";
        private static final String PREVIEW = "preview";

        private static final String TITLE = "title";
        private static final String DESCRIPTION = "description";

        private XmlPullParser mParser;
        private String mBasePath;
        private Publication mPublication;

        public PreviewParser(final String basePath, final Publication publication) {
            super();
            instantiateParser();
            mBasePath = basePath;
            mPublication = publication;
        }

        public List<PublicationPreview> parse(InputStream inputStream) {
            List<PublicationPreview> previews = null;
            try {
                // A null encoding lets the parser detect the encoding itself. nextTag moves to the
                // first start tag, which read requires to be publication.
                mParser.setInput(inputStream, null);
                mParser.nextTag();
                previews = read();
            } catch (XmlPullParserException e) {
                logger.error("Parse error", e);
            } catch (IOException e) {
                logger.error("Parse error", e);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("Parse error", e);
                }
            }
            return previews;
        }

        private List<PublicationPreview> read() {
            List<PublicationPreview> previews = null;
            try {

                mParser.require(XmlPullParser.START_TAG, null, PUBLICATION);
                while (mParser.next() != XmlPullParser.END_TAG) {
                    String name = mParser.getName();

                    if (mParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    // Children other than previews are skipped whole, so their nested end tags
                    // cannot end this loop early. For <meta><x/></meta>, the depth goes 1, then 2
                    // on <x>, back to 1 on </x>, and 0 on </meta>, where the skip stops.
                    // END_DOCUMENT also stops it, so truncated input cannot loop forever.
                    if (name.equalsIgnoreCase(PREVIEWS)) {
                        previews = readPreviews();
                    } else {
                        // Skip the element's content and its end tag
                        for (int depth = 1, event = 0; depth > 0 && event != XmlPullParser.END_DOCUMENT; ) {
                            event = mParser.next();
                            depth += (event == XmlPullParser.START_TAG) ? 1 : (event == XmlPullParser.END_TAG) ? -1 : 0;
                        }
                    }
                }
                mParser.require(XmlPullParser.END_TAG, null, PUBLICATION);
            } catch (XmlPullParserException e) {
                logger.error("Read Preview error", e);
            } catch (IOException e) {
                logger.error("Read Preview error", e);
            }

            return previews;
        }

        /**
         * Each preview read gets the next order, starting at 0; one that fails to parse is dropped.
         * The result is null, not empty, when no preview element is present.
         */
        private List<PublicationPreview> readPreviews() {

            List<PublicationPreview> previews = null;
            int index = 0;
            try {

                mParser.require(XmlPullParser.START_TAG, null, PREVIEWS);
                while (mParser.next() != XmlPullParser.END_TAG) {
                    if (mParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    if (mParser.getName().equalsIgnoreCase(PREVIEW)) {
                        if (previews == null) {
                            previews = new ArrayList<>();
                        }

                        PublicationPreview preview = readPreview();
                        if (preview != null) {
                            preview.setOrder(index++);
                            previews.add(preview);
                        }
                    }
                }
                mParser.require(XmlPullParser.END_TAG, null, PREVIEWS);
            } catch (XmlPullParserException e) {
                logger.error("Read Previews error", e);
            } catch (IOException e) {
                logger.error("Read Previews error", e);
            }

            return previews;
        }

        private PublicationPreview readPreview() {
            PublicationPreview preview = null;
            try {

                mParser.require(XmlPullParser.START_TAG, null, PREVIEW);
                String tag = null;
                String attributeSrc = mParser.getAttributeValue(null, "src");

                // The src attribute is appended to the base path as it is, with no separator added
                // between the two.
                String src = mBasePath + attributeSrc;
                // The image file is decoded and re-encoded as JPEG at quality 100. If decoding
                // returns null, the stored image is an empty byte array, not null.
                Bitmap bmp = BitmapFactory.decodeFile(src);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (bmp != null) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                }

                preview = new PublicationPreview();
                preview.setPublication(mPublication);
                preview.setImage(stream.toByteArray());

                // Only title and description children are read. nextText takes the text and leaves
                // the parser on that child's end tag, so the next loop step moves past it.
                while (mParser.next() != XmlPullParser.END_TAG) {
                    if (mParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    tag = mParser.getName();

                    if (tag.equalsIgnoreCase(TITLE)) {
                        preview.setTitle(mParser.nextText());
                    } else if (tag.equalsIgnoreCase(DESCRIPTION)) {
                        preview.setDescription(mParser.nextText());
                    }
                }

                mParser.require(XmlPullParser.END_TAG, null, PREVIEW);
            } catch (XmlPullParserException e) {
                logger.error("Read Preview error", e);
            } catch (IOException e) {
                logger.error("Read Preview error", e);
            }

            return preview;
        }

        private void instantiateParser() {
            try {
                XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                // Namespace awareness is on, but the require calls pass a null namespace. Elements
                // therefore match by local name whatever their namespace.
                xmlPullParserFactory.setNamespaceAware(true);
                mParser = xmlPullParserFactory.newPullParser();
            } catch (XmlPullParserException e) {
                logger.error("Instantiate Parser error", e);
            }
        }


    }
}
