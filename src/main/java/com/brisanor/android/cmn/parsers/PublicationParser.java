/*
 * Builds a PublicationVO tree from a publication XML stream. parse moves the parser to the root
 * tag, readPublication hands categories and topics elements to readCategories and readTopics, and
 * those call readCategory, readPage and readTopic for each child element, while skip passes over
 * elements no reader knows. Each reader starts on its own START_TAG and, when it succeeds, leaves
 * the parser on the matching END_TAG, which the caller's loop relies on. XML and IO errors inside
 * a reader are logged and make that reader return null, while number format errors reach parse,
 * which returns null; the input stream is closed in every case.
 */
package com.brisanor.android.cmn.parsers;

import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.DataPathVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.models.publication.ThumbVO;
import com.brisanor.android.cmn.models.publication.TopicVO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PublicationParser extends BaseParser implements IParser {

	private static final String PUBLICATION = "publication";
	private static final String CATEGORIES = "categories";
	private static final String CATEGORY = "category";
	private static final String PAGE = "page";
	private static final String TOPICS = "topics";
	private static final String TOPIC = "topic";
	private static final String DATA = "data";
	private static final String THUMB = "thumb";
	
	/**
	 * Static, so it is shared by all instances: constructing another PublicationParser changes the
	 * prefix that every instance adds to thumb and data paths.
	 */
	private static String mBasePath;
	/**
	 * A null namespace makes require check only the event type and the tag name.
	 */
	private static final String ns = null;
	
	public PublicationParser(String basePath) {
		mBasePath = basePath;
	}
	@Override
	public IEntry parse(InputStream input) {
		PublicationVO publicationVO = null;
		XmlPullParser parser = getParser();
		try {
			// A null encoding lets the parser detect the encoding from the stream itself.
			parser.setInput(input, null);
			// Steps past the prolog and whitespace to the root start tag, which readPublication
			// then requires to be publication.
			parser.nextTag();
			publicationVO = readPublication(parser);
		} 
		catch (XmlPullParserException e) {
			showLog("Parse Exception " + e.toString());
		} 
		catch (IOException e) {
			showLog("Parse Exception " + e.toString());
		}
		catch (NumberFormatException e) {
			showLog("Parse Exception " + e.toString());
		}
		finally {
			try {
				input.close();
			}
			catch (IOException e) {
				showLog("Parse Exception " + e.toString());
			}
		}
		// Stays null if any step above threw or readPublication returned null.
		return publicationVO;
	}
	
	// 
	// Publication
	//
	protected PublicationVO readPublication(XmlPullParser parser) {
		try {
			parser.require(XmlPullParser.START_TAG, ns, PUBLICATION);
			PublicationVO publicationVO = new PublicationVO(mBasePath);
            // Each branch below consumes its child through its end tag, so the next END_TAG seen
            // here belongs to publication itself; text and other events are passed over by the
            // check below.
            while (next(parser) != XmlPullParser.END_TAG) {
            	if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
            	if (parser.getName().equalsIgnoreCase(CATEGORIES)) {
            		// A second categories element replaces the list read from the first one.
            		publicationVO.categories = readCategories(parser);
            	}
            	else if (parser.getName().equalsIgnoreCase(TOPICS)) {
            		publicationVO.topics = readTopics(parser);
            	}
            	else {
            		skip(parser);
            	}
            }
            parser.require(XmlPullParser.END_TAG, ns, PUBLICATION);
            return publicationVO;
		} 
		catch (XmlPullParserException e) {
			showLog("Read Categories Exception " + e.toString());
		} 
		catch (IOException e) {
			showLog("Read Categories Exception " + e.toString());
		}
		return null;
	}
	
	//
	// Category CVO
	//
	protected ArrayList<IEntry> readCategories(XmlPullParser parser) {
		try {
	        parser.require(XmlPullParser.START_TAG, ns, CATEGORIES);
	        // The list is created lazily, so a categories element with no category children
	        // returns null rather than an empty list.
	        ArrayList<IEntry> categoryVOs = null;
	        while (next(parser) != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            if (parser.getName().equalsIgnoreCase(CATEGORY)) {
	            	if (categoryVOs == null) {
	            		categoryVOs = new ArrayList<IEntry>();
	            	}
	            	// readCategory returns null after an XML or IO error, and that null is added
	            	// to the list as well.
	            	categoryVOs.add(readCategory(parser));
	            } 
	            else {
	                skip(parser);
	            }
	        }
	        parser.require(XmlPullParser.END_TAG, ns, CATEGORIES);
	        return categoryVOs;
		} 
		catch (XmlPullParserException e) {
			showLog("Read Category Exception " + e.toString());
		} 
		catch (IOException e) {
			showLog("Read Category Exception " + e.toString());
		}
		return null;
	}
	//
	// Category VO
	//
	protected IEntry readCategory(XmlPullParser parser) {
		try {
			parser.require(XmlPullParser.START_TAG, ns, CATEGORY);
	        // Null when the category has no title attribute.
	        String title = parser.getAttributeValue(ns, "title");
	        ArrayList<PageVO> pages = null;
	        CategoryVO categoryVO = new CategoryVO(title);
	        while (next(parser) != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            if (parser.getName().equalsIgnoreCase(PAGE)) {
	            	if (pages == null) {
	            		pages = new ArrayList<PageVO>();
	            	}
	            	PageVO pageVO = readPage(parser);
	            	// Pages that failed to read are dropped, and each kept page gets a reference
	            	// back to its category.
	            	if (pageVO != null) {
	            		pageVO.categoryVO = categoryVO;
	            		pages.add(pageVO);
	            	}
	            } 
	            else {
	                skip(parser);
	            }
	        }
	        parser.require(XmlPullParser.END_TAG, ns, CATEGORY);
	        // Set only after the loop, so a category without page children keeps null pages.
	        categoryVO.pages = pages;
	        return categoryVO;
		} 
		catch (XmlPullParserException e) {
			showLog("Read Page Exception " + e.toString());
		} 
		catch (IOException e) {
			showLog("Read Page Exception " + e.toString());
		}
		return null;
	}
	
	//
	// Page VO
	//
	protected PageVO readPage(XmlPullParser parser) {
		try {
			parser.require(XmlPullParser.START_TAG, ns, PAGE);
	        String title = parser.getAttributeValue(ns, "title");
	        String thumbPathVertical = null;
	        String thumbPathHorizontal = null;
	        String dataPathVertical = null;
	        String dataPathHorizontal = null;
	        // A missing or non-numeric id throws NumberFormatException, which is not caught here;
	        // parse catches it and returns null.
	        int id = Integer.valueOf(parser.getAttributeValue(ns, "id"));
	        while (next(parser) != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            if (parser.getName().equalsIgnoreCase(THUMB)) {
	            	parser.require(XmlPullParser.START_TAG, ns, THUMB);
	            	// With base path "/pub/" and vertical="p1.png" this gives "/pub/p1.png"; a
	            	// missing attribute is concatenated as "/pub/null".
	            	thumbPathVertical = mBasePath + parser.getAttributeValue(ns, "vertical");
		        	thumbPathHorizontal = mBasePath + parser.getAttributeValue(ns, "horizontal");
	                // The thumb element must hold no child elements or text, otherwise nextTag
	                // throws or the END_TAG check below fails.
	                parser.nextTag();
	                parser.require(XmlPullParser.END_TAG, ns, THUMB);
	            } 
	            else if (parser.getName().equalsIgnoreCase(DATA)) {
	            	parser.require(XmlPullParser.START_TAG, ns, DATA);
		        	dataPathVertical = mBasePath + parser.getAttributeValue(ns, "vertical");
		        	dataPathHorizontal = mBasePath + parser.getAttributeValue(ns, "horizontal");
	                parser.nextTag();
	                parser.require(XmlPullParser.END_TAG, ns, DATA);
	            } 
	            else {
	                skip(parser);
	            }
	        }
	        parser.require(XmlPullParser.END_TAG, ns, PAGE);
	        // The third ThumbVO argument, the single source path, is used only by topics; a page
	        // without thumb or data gets path objects holding nulls.
	        return new PageVO(title, id, new ThumbVO(thumbPathVertical, thumbPathHorizontal, null),
	        		new DataPathVO(dataPathVertical, dataPathHorizontal));
		} 
		catch (XmlPullParserException e) {
			showLog("Read Page Exception " + e.toString());
		} 
		catch (IOException e) {
			showLog("Read Page Exception " + e.toString());
		}
		return null;
	}
	
	//
	// Topics TO
	//
	
	protected ArrayList<IEntry> readTopics(XmlPullParser parser) {
		try {
	        parser.require(XmlPullParser.START_TAG, ns, TOPICS);
	        // As with categories, a topics element without topic children yields null.
	        ArrayList<IEntry> topics = null;
	        while (next(parser) != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            if (parser.getName().equalsIgnoreCase(TOPIC)) {
	            	if (topics == null) {
	            		topics = new ArrayList<IEntry>();
	            	}
	            	// A topic that failed to read is added as null.
	            	topics.add(readTopic(parser));
	            } 
	            else {
	                skip(parser);
	            }
	        }
	        parser.require(XmlPullParser.END_TAG, ns, TOPICS);
	        return topics;
		} 
		catch (XmlPullParserException e) {
			showLog("Read Categories Exception " + e.toString());
		} 
		catch (IOException e) {
			showLog("Read Categories Exception " + e.toString());
		}
		return null;
	}
	
	//
	// Topic TO
	//
	protected TopicVO readTopic(XmlPullParser parser) {
		try {
			parser.require(XmlPullParser.START_TAG, ns, TOPIC);
	        // A missing or non-numeric page attribute throws NumberFormatException; parse catches it
	        // and returns null.
	        int page = Integer.valueOf(parser.getAttributeValue(ns, "page"));
	        String title = parser.getAttributeValue(ns, "title");
	        String category = parser.getAttributeValue(ns, "category");
	        ThumbVO thumbVO = null;
	        while (next(parser) != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            // The comparison ignores case, so "THUMB" matches the same tags as the THUMB
	            // constant.
	            if (parser.getName().equalsIgnoreCase("THUMB")) {
	            	parser.require(XmlPullParser.START_TAG, ns, THUMB);
	            	// Topics carry one src path and no vertical or horizontal path; if several
	            	// thumb elements appear, the last one wins.
	            	thumbVO = new ThumbVO(null, null, mBasePath + parser.getAttributeValue(ns, "src"));
	                parser.nextTag();
	                parser.require(XmlPullParser.END_TAG, ns, THUMB);
	            } 
	            else {
	                skip(parser);
	            }
	        }
	        parser.require(XmlPullParser.END_TAG, ns, TOPIC);
	        // thumbVO remains null when the topic has no thumb child.
	        return new TopicVO(page, title, category, thumbVO);
		} 
		catch (XmlPullParserException e) {
			showLog("Read Categories Exception " + e.toString());
		} 
		catch (IOException e) {
			showLog("Read Categories Exception " + e.toString());
		}
		return null;
	}
	
	/**
	 * Consumes the current element and everything inside it, leaving the parser on that element's
	 * END_TAG so the caller's loop continues with the next sibling.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // Callers invoke this only after confirming a START_TAG; this unchecked exception is
            // not caught by any catch in this class.
            throw new IllegalStateException();
        }
        // Depth counting traced on <a><b/></a>: start of a gives 1, start of b gives 2, end of b
        // gives 1, end of a gives 0, and the loop stops on </a>.
        int depth = 1;
        while (depth != 0) {
            // Uses next from BaseParser, so a document cut off inside the skipped element throws
            // instead of spinning on END_DOCUMENT.
            switch (next(parser)) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
