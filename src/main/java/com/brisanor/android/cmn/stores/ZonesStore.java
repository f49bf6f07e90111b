package com.brisanor.android.cmn.stores;

import com.brisanor.android.cmn.models.publication.PageDataVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.parsers.PageDataParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page data (page size, page images and zones) of the opened publication, read from each page's
 * data file (see PageDataParser) once and kept until clear().
 */
public class ZonesStore {

    private static final Logger logger = LoggerFactory.getLogger(ZonesStore.class);

    private static ZonesStore instance;

    private String mPublicationPath;
    private HashMap<String, PageDataVO> mPageData = new HashMap<String, PageDataVO>();

    public static ZonesStore getInstance() {
        if (instance == null) {
            instance = new ZonesStore();
        }
        return instance;
    }

    /**
     * publicationPath is the publication folder, ending with a separator; relative media paths in
     * the data files are put under it.
     */
    public void init(String publicationPath) {
        // Clear must come first: it also sets the publication path to null.
        clear();
        mPublicationPath = publicationPath;
    }

    /**
     * Reads the page's data file for the orientation (horizontal = landscape) and sets it as the
     * page's dataVO. A missing or broken file gives null.
     */
    public PageDataVO getPageData(PageVO pageVO, boolean horizontal) {
        // The chosen path is the cache key, so portrait and landscape are cached apart; dataPathVO
        // must not be null.
        String path = horizontal ? pageVO.dataPathVO.horizontal : pageVO.dataPathVO.vertical;
        PageDataVO pageDataVO = mPageData.get(path);
        if (pageDataVO == null) {
            InputStream is = null;
            try {
                is = new FileInputStream(path);
                // The parser resolves relative media paths against the publication folder; a
                // NumberFormatException from it is caught here.
                pageDataVO = (PageDataVO) new PageDataParser(mPublicationPath).parse(is);
            }
            catch (Exception e) {
                logger.error("Page data " + path + ": " + e);
            }
            finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                }
                catch (Exception e) {
                }
            }
            // A failed read is not cached, so the next call tries the file again.
            if (pageDataVO != null) {
                mPageData.put(path, pageDataVO);
            }
        }
        // Set even when null, replacing any earlier dataVO.
        pageVO.dataVO = pageDataVO;
        return pageDataVO;
    }

    public void clear() {
        mPageData.clear();
        mPublicationPath = null;
    }
}
