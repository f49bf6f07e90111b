/*
 * Turns a page-data XML stream into a PageDataVO. parse() moves to the root tag, and readData
 * dispatches each child by name to readFrame, readImages or readZones. readZone reads the
 * attributes every zone shares, then those of its kind, and hands nested elements to readChildren,
 * which gathers frame, scope, content size, content and images into a Children holder. Each reader
 * starts on a start tag and returns once its matching end tag is consumed, which skip() does for
 * elements that are not read further; this keeps every enclosing loop in step. Relative media
 * paths are prefixed with mBasePath.
 */
package com.brisanor.android.cmn.parsers;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.ContentSizeVO;
import com.brisanor.android.cmn.models.publication.ContentVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.models.publication.PageDataVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a page-data file:
 * <pre>
 * &lt;data&gt;
 *   &lt;frameVO x y width height/&gt;                     page size
 *   &lt;images&gt;&lt;image src width height description&gt;&lt;frameVO/&gt;&lt;/image&gt;&lt;/images&gt;
 *   &lt;zones&gt;&lt;sound uid id zOrder title icon interactive src ...&gt;&lt;frameVO/&gt;&lt;scopeVO/&gt;&lt;/sound&gt; ...&lt;/zones&gt;
 * &lt;/data&gt;
 * </pre>
 * Attributes and child elements carry the names of the VO fields they fill. A zone element is
 * named after its VO: sound, video, webView, scrollView, pageLink, imageSequence, gallery,
 * hyperLink, attachedDocument. A src or url without "://" is relative to the publication folder.
 */
public class PageDataParser extends BaseParser implements IParser {

	/**
	 * A null namespace matches tags and attributes that carry no namespace.
	 */
	private static final String ns = null;

	/**
	 * Prefixed by plain concatenation, so it needs a trailing separator.
	 */
	private String mBasePath;

	public PageDataParser(String basePath) {
		mBasePath = basePath;
	}

	/**
	 * Null when the file is not well-formed; a non-numeric number throws NumberFormatException.
	 */
	@Override
	public IEntry parse(InputStream input) {
		XmlPullParser parser = getParser();
		try {
			// A null encoding lets the parser detect the encoding itself.
			parser.setInput(input, null);
			// Moves to the first start tag and throws if text other than whitespace comes first.
			parser.nextTag();
			return readData(parser);
		}
		catch (XmlPullParserException e) {
			showLog("Parse Exception " + e.toString());
		}
		catch (IOException e) {
			showLog("Parse Exception " + e.toString());
		}
		return null;
	}

	private PageDataVO readData(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Throws when the root is not data; parse() catches this and returns null.
		parser.require(XmlPullParser.START_TAG, ns, "data");
		PageDataVO pageDataVO = new PageDataVO();
		// Each child is consumed through its own end tag, so the END_TAG that ends this loop is
		// the end tag of data. Sections that are absent stay null.
		while (next(parser) != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("frameVO")) {
				pageDataVO.frameVO = readFrame(parser);
			}
			else if (parser.getName().equals("images")) {
				pageDataVO.images = readImages(parser);
			}
			else if (parser.getName().equals("zones")) {
				pageDataVO.zones = readZones(parser);
			}
			else {
				// Unknown sections are dropped together with everything nested in them.
				skip(parser);
			}
		}
		return pageDataVO;
	}

	private ArrayList<PageElementVO> readZones(XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<PageElementVO> zones = new ArrayList<PageElementVO>();
		while (next(parser) != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Unknown kinds are skipped.
			PageElementVO zone = readZone(parser);
			// readZone has already skipped an unknown kind, so its null only needs to be left out.
			if (zone != null) {
				zones.add(zone);
			}
		}
		return zones;
	}

	private PageElementVO readZone(XmlPullParser parser) throws XmlPullParserException, IOException {
		String kind = parser.getName();
		// All attributes are read first, because readChildren moves the parser past the zone's
		// start tag, and its attributes can no longer be read.
		int uid = getInt(parser, "uid", 0);
		int id = getInt(parser, "id", 0);
		int zOrder = getInt(parser, "zOrder", 0);
		String title = parser.getAttributeValue(ns, "title");
		// getBoolean gives false for a missing attribute.
		boolean icon = getBoolean(parser, "icon");
		boolean interactive = getBoolean(parser, "interactive");

		if (kind.equals("sound")) {
			SoundVO vo = new SoundVO(uid, id, zOrder, title, icon, interactive);
			vo.src = getPath(parser, "src");
			vo.external = getBoolean(parser, "external");
			vo.loop = getBoolean(parser, "loop");
			vo.autoplay = getBoolean(parser, "autoplay");
			vo.exclusivePlayback = getBoolean(parser, "exclusivePlayback");
			// Consumes the zone up to its end tag, so each branch reads its own attributes before
			// this call.
			Children children = readChildren(parser);
			vo.frameVO = children.frameVO;
			vo.scopeVO = children.scopeVO;
			return vo;
		}
		if (kind.equals("video")) {
			VideoVO vo = new VideoVO(uid, id, zOrder, title, icon, interactive);
			vo.onStage = getBoolean(parser, "onStage");
			vo.src = getPath(parser, "src");
			vo.external = getBoolean(parser, "external");
			vo.loop = getBoolean(parser, "loop");
			vo.autoplay = getBoolean(parser, "autoplay");
			vo.exclusivePlayback = getBoolean(parser, "exclusivePlayback");
			// Only the frame is kept; any other child, such as a scopeVO, is read and discarded.
			vo.frameVO = readChildren(parser).frameVO;
			return vo;
		}
		if (kind.equals("webView")) {
			WebViewVO vo = new WebViewVO(uid, id, zOrder, title, icon, interactive);
			vo.url = getPath(parser, "url");
			vo.external = getBoolean(parser, "external");
			vo.frameVO = readChildren(parser).frameVO;
			return vo;
		}
		if (kind.equals("scrollView")) {
			ScrollViewVO vo = new ScrollViewVO(uid, id, zOrder, title, icon, interactive);
			vo.scrollsVertically = getBoolean(parser, "scrollsVertically");
			vo.scrollsHorizontally = getBoolean(parser, "scrollsHorizontally");
			vo.bounces = getBoolean(parser, "bounces");
			Children children = readChildren(parser);
			vo.frameVO = children.frameVO;
			vo.contentSizeVO = children.contentSizeVO;
			vo.contentVO = children.contentVO;
			return vo;
		}
		if (kind.equals("pageLink")) {
			PageLinkVO vo = new PageLinkVO(uid, id, zOrder, title, icon, interactive);
			vo.target = parser.getAttributeValue(ns, "target");
			vo.value = getInt(parser, "value", 0);
			vo.frameVO = readChildren(parser).frameVO;
			return vo;
		}
		if (kind.equals("imageSequence")) {
			ImageSequenceVO vo = new ImageSequenceVO(uid, id, zOrder, title, icon, interactive);
			vo.onStage = getBoolean(parser, "onStage");
			vo.continuous = getBoolean(parser, "continuous");
			vo.direction = parser.getAttributeValue(ns, "direction");
			vo.accelerometerEnabled = getBoolean(parser, "accelerometerEnabled");
			vo.initialIndex = getInt(parser, "initialIndex", 0);
			Children children = readChildren(parser);
			vo.frameVO = children.frameVO;
			vo.images = children.images;
			return vo;
		}
		if (kind.equals("gallery")) {
			GalleryVO vo = new GalleryVO(uid, id, zOrder, title, icon, interactive);
			Children children = readChildren(parser);
			vo.frameVO = children.frameVO;
			vo.images = children.images;
			return vo;
		}
		if (kind.equals("hyperLink")) {
			HyperLinkVO vo = new HyperLinkVO(uid, id, zOrder, title, icon, interactive);
			// The url is read raw rather than through getPath, so a relative value is not
			// prefixed.
			vo.url = parser.getAttributeValue(ns, "url");
			vo.target = parser.getAttributeValue(ns, "target");
			vo.frameVO = readChildren(parser).frameVO;
			return vo;
		}
		if (kind.equals("attachedDocument")) {
			AttachedDocumentVO vo = new AttachedDocumentVO(uid, id, zOrder, title, icon, interactive);
			vo.src = getPath(parser, "src");
			vo.frameVO = readChildren(parser).frameVO;
			return vo;
		}
		// Consumes the unknown zone so the loop in readZones continues at its next sibling.
		skip(parser);
		return null;
	}

	/**
	 * The child elements of a zone or an image; each is kept under the field it is named after.
	 */
	private static class Children {
		FrameVO frameVO;
		ScopeVO scopeVO;
		ContentSizeVO contentSizeVO;
		ContentVO contentVO;
		ArrayList<ImageVO> images;
	}

	/**
	 * If the same child appears more than once, the last one wins.
	 */
	private Children readChildren(XmlPullParser parser) throws XmlPullParserException, IOException {
		Children children = new Children();
		while (next(parser) != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("frameVO")) {
				children.frameVO = readFrame(parser);
			}
			else if (name.equals("scopeVO")) {
				// from and to keep the constructed scope's values when their attributes are
				// missing; categoryTitle is set only when present.
				ScopeVO scopeVO = new ScopeVO(ScopeVO.valueOf(parser.getAttributeValue(ns, "type")));
				scopeVO.from = getInt(parser, "from", scopeVO.from);
				scopeVO.to = getInt(parser, "to", scopeVO.to);
				if (parser.getAttributeValue(ns, "categoryTitle") != null) {
					scopeVO.categoryTitle = parser.getAttributeValue(ns, "categoryTitle");
				}
				children.scopeVO = scopeVO;
				// The attributes are already read; this consumes the element through its end tag,
				// including anything nested in it.
				skip(parser);
			}
			else if (name.equals("contentSizeVO")) {
				children.contentSizeVO = new ContentSizeVO();
				children.contentSizeVO.width = getInt(parser, "width", 0);
				children.contentSizeVO.height = getInt(parser, "height", 0);
				skip(parser);
			}
			else if (name.equals("contentVO")) {
				children.contentVO = new ContentVO();
				children.contentVO.src = getPath(parser, "src");
				skip(parser);
			}
			else if (name.equals("images")) {
				// readImages returns after the end tag of images, so no skip is needed.
				children.images = readImages(parser);
			}
			else {
				skip(parser);
			}
		}
		return children;
	}

	private ArrayList<ImageVO> readImages(XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<ImageVO> images = new ArrayList<ImageVO>();
		while (next(parser) != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("image")) {
				String src = getPath(parser, "src");
				int width = getInt(parser, "width", 0);
				int height = getInt(parser, "height", 0);
				String description = parser.getAttributeValue(ns, "description");
				// readChildren consumes the image through its end tag and yields its frame, which
				// is null when the image has none.
				images.add(new ImageVO(src, width, height, description, readChildren(parser).frameVO));
			}
			else {
				skip(parser);
			}
		}
		return images;
	}

	private FrameVO readFrame(XmlPullParser parser) throws XmlPullParserException, IOException {
		// A missing coordinate or dimension becomes 0.
		FrameVO frameVO = new FrameVO(getInt(parser, "x", 0), getInt(parser, "y", 0),
				getInt(parser, "width", 0), getInt(parser, "height", 0));
		skip(parser);
		return frameVO;
	}

	private int getInt(XmlPullParser parser, String name, int defaultValue) {
		String value = parser.getAttributeValue(ns, name);
		// trim accepts " 12 " as 12; "1.5" throws NumberFormatException, which parse() does not
		// catch.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	private boolean getBoolean(XmlPullParser parser, String name) {
		// Only "true" in any letter case gives true; a missing attribute gives false.
		return Boolean.parseBoolean(parser.getAttributeValue(ns, name));
	}

	/**
	 * A value with a scheme ("http://", "file://"...) is kept; any other is put under the
	 * publication folder.
	 */
	private String getPath(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(ns, name);
		// Example: base "/pub/" with "media/a.mp3" gives "/pub/media/a.mp3"; a value containing
		// "://" is kept, and null stays null.
		return value == null || value.contains("://") ? value : mBasePath + value;
	}

	/**
	 * Called on a start tag; returns on its matching end tag.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// depth counts open elements from the current one. For <a><b/></a>, the start of b gives
		// 2, its end gives 1, and the end of a gives 0, where the loop stops.
		int depth = 1;
		while (depth != 0) {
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
