/*
 * Tokenizes HTML-like documents for highlighting and hands embedded languages to their own models.
 * tokenize uses the Jericho parser: each tag is reported to the TokenVisitor, PHP blocks go to a
 * PhpLanguageModel and inline script bodies to a JavaScriptLanguageModel, with the visitor offset
 * moved so nested tokens get document positions, and attribute names and values follow as separate
 * tokens. tokenizeHtmlParser is a second path on the org.htmlparser lexer with the same script
 * hand-off. With isAccumulateScope set, each nested range is pushed on scopeAccumulator before
 * tokenizing and popped after, and that order must be kept.
 */
package com.galnoria.editor.languages;

import android.content.Context;

import com.galnoria.editor.languages.metadata.TokenVisitor;
import com.galnoria.parsers.LexerCache;
import com.galnoria.parsers.UnifiedToken;
import com.galnoria.parsers.UnifiedToken.TokenKindCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import net.htmlparser.jericho.Attributes;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.PHPTagTypes;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.StartTagType;
import net.htmlparser.jericho.StartTagTypeGenericImplementation;

import org.htmlparser.Attribute;
import org.htmlparser.Node;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.util.ParserException;

public class HTMLLanguageModel extends MultiLanguageModel {

	private static final String TAG = "HTMLLanguageModel";
	/**
	 * Created once by init and reused for every inline script; it is a separate instance from the
	 * JavaScriptLanguageModel that LanguageModelFactory registers.
	 */
	protected JavaScriptLanguageModel jsModel;
	protected PhpLanguageModel phpLanguageModel;
	/**
	 * Per-instance flag, so PHPTagTypes.register runs on the first Jericho tokenize of this model
	 * rather than on every call.
	 */
	protected boolean registeredExtraTags = false;

	public HTMLLanguageModel(Context context) {
		super(context);

		// fillAvailableLanguageModels calls init as well, so the nested models exist whichever of
		// the two runs first; the null check in init keeps a second call from replacing them.
		init();
	}

	public String getName() {
		return "HTML";
	}

	/**
	 * Makes this model the default one and creates the nested JavaScript and PHP models; the
	 * jsModel null check makes repeated calls change nothing.
	 */
	private void init() {
		if (jsModel == null) {
			defaultLanguageModel = this;
			jsModel = new JavaScriptLanguageModel();
			phpLanguageModel = new PhpLanguageModel();
		}
	}

	@Override
	public void fillAvailableLanguageModels(Context context) {
		init();
		// Keys are canonical class names, the same form LanguageModelFactory uses for its
		// class-name lookup.
		availableLanguageModels.put(HTMLLanguageModel.class.getCanonicalName(), this);
		availableLanguageModels.put(JavaScriptLanguageModel.class.getCanonicalName(), jsModel);
		availableLanguageModels.put(PhpLanguageModel.class.getCanonicalName(), phpLanguageModel);
	}

	@Override
	public void initModel() {
		keywords.add("a");
		keywords.add("abbr");
		keywords.add("acronym");
		keywords.add("address");
		keywords.add("applet");
		keywords.add("area");
		keywords.add("b");
		keywords.add("base");
		keywords.add("basefont");
		keywords.add("bdo");
		keywords.add("big");
		keywords.add("blockquote");
		keywords.add("body");
		keywords.add("br");
		keywords.add("button");
		keywords.add("caption");
		keywords.add("center");
		keywords.add("cite");
		keywords.add("code");
		keywords.add("col");
		keywords.add("colgroup");
		keywords.add("dd");
		keywords.add("del");
		keywords.add("dfn");
		keywords.add("dir");
		keywords.add("div");
		keywords.add("dl");
		keywords.add("dt");
		keywords.add("em");
		keywords.add("fieldset");
		keywords.add("font");
		keywords.add("form");
		keywords.add("frame");
		keywords.add("frameset");
		keywords.add("h1");
		keywords.add("h2");
		keywords.add("h3");
		keywords.add("h4");
		keywords.add("h5");
		keywords.add("h6");
		keywords.add("head");
		keywords.add("hr");
		keywords.add("html");
		keywords.add("i");
		keywords.add("iframe");
		keywords.add("img");
		keywords.add("input");
		keywords.add("ins");
		keywords.add("isindex");
		keywords.add("kbd");
		keywords.add("label");
		keywords.add("legend");
		keywords.add("li");
		keywords.add("link");
		keywords.add("map");
		keywords.add("menu");
		keywords.add("meta");
		keywords.add("noframes");
		keywords.add("noscript");
		keywords.add("object");
		keywords.add("ol");
		keywords.add("optgroup");
		keywords.add("option");
		keywords.add("p");
		keywords.add("param");
		keywords.add("pre");
		keywords.add("q");
		keywords.add("s");
		keywords.add("samp");
		keywords.add("script");
		keywords.add("select");
		keywords.add("small");
		keywords.add("span");
		keywords.add("strike");
		keywords.add("strong");
		keywords.add("style");
		keywords.add("sub");
		keywords.add("sup");
		keywords.add("table");
		keywords.add("tbody");
		keywords.add("td");
		keywords.add("textarea");
		keywords.add("tfoot");
		keywords.add("th");
		keywords.add("thead");
		keywords.add("title");
		keywords.add("tr");
		keywords.add("tt");
		keywords.add("u");
		keywords.add("ul");
		keywords.add("var");

		otherSuggestions.add("type");
		otherSuggestions.add("class");
		otherSuggestions.add("src");
		otherSuggestions.add("href");
		otherSuggestions.add("width");
		otherSuggestions.add("height");

		wordSeparators.addAll(commonWordSeparators);

		commentStart.add("<!--");
		commentEnd.add("-->");
		commentPairsMap.put("<!--", "-->");

		fileExtensions.add(".htm");
		fileExtensions.add(".html");
		fileExtensions.add(".shtml");
		fileExtensions.add(".xml");
		fileExtensions.add(".xsd");

		// xslt
		fileExtensions.add(".xslt");

		// php
		fileExtensions.addAll(Arrays.asList(PhpLanguageModel.extensions));

		// jsp
		fileExtensions.add(".jsp");

		this.autocloseMap.put('<', "<>");
	}

	/**
	 * True only when the script tag has no src attribute and its type is missing or exactly one of
	 * the four JavaScript/ECMAScript MIME strings, compared case-sensitively. The visitor argument
	 * is not used.
	 */
	private boolean processNextAsScript(Tag node, TokenVisitor visitor) {
		String src = node.getAttribute("src");
		if (src == null) {
			String type = node.getAttribute("type");

			if ((type == null) || ("text/javascript".equals(type)) || ("text/ecmascript".equals(type)) || ("application/javascript".equals(type))
					|| ("application/ecmascript".equals(type))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same src and type rules as processNextAsScript, but for a Jericho start tag, and it also
	 * requires the tag name to equal "script" exactly.
	 */
	private boolean isScript(StartTag script) {
		if (script.getName().equals("script")) {
			String src = script.getAttributeValue("src");
			if (src == null) {
				String type = script.getAttributeValue("type");

				if ((type == null) || ("text/javascript".equals(type)) || ("text/ecmascript".equals(type)) || ("application/javascript".equals(type))
						|| ("application/ecmascript".equals(type))) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Depends on the PHP tag types that tokenizeJericho registers before parsing.
	 */
	private boolean isPhp(StartTag tag) {
		return PHPTagTypes.isParsedByPHP(tag.getTagType());
	}

	/**
	 * Tokenizes the text node that follows an htmlparser script tag. The visitor offset becomes
	 * the node start plus the old offset (old 0 and start 120 give 120) so JavaScript positions
	 * map into the document, and it is restored afterwards so later HTML tokens are not shifted.
	 * The returned list is always empty; output goes only through the visitor.
	 */
	public ArrayList<UnifiedToken> tokenizeScript(Node node, TokenVisitor visitor) {
		ArrayList<UnifiedToken> tokensList = new ArrayList<UnifiedToken>();

		if (node != null) {
			if (isAccumulateScope) {
				scopeAccumulator.addLanguageScope(node.getStartPosition(), node.getEndPosition(), jsModel);
			}

			String scriptText = node.getText();
			int origOffset = visitor.getOffset();
			visitor.setOffset(node.getStartPosition() + origOffset);
			jsModel.tokenize(scriptText, visitor);
			visitor.setOffset(origOffset);

			if (isAccumulateScope) {
				scopeAccumulator.moveScopeUp();
			}
		}
		return tokensList;
	}

	@SuppressWarnings({ "unchecked" })
	public ArrayList<UnifiedToken> tokenizeTag(Tag tag, TokenVisitor visitor) {
		ArrayList<UnifiedToken> tokensList = new ArrayList<UnifiedToken>();

		Vector<Attribute> attributes = tag.getAttributesEx();

		int currCharIndex = tag.getRawTagName().length();
		boolean firstAttribute = true;

		String tagText = tag.getText();

		for (Attribute currAttribute : attributes) {
			if (firstAttribute) {
				firstAttribute = false;
				continue;
			}

			if (currCharIndex < tagText.length()) {
				ArrayList<UnifiedToken> tokens = wrap(currAttribute, tag.getStartPosition() + 1 + currCharIndex);
				for (int i = 0; i < tokens.size(); i++) {
					visitor.visit(tokens.get(i));
					tokensList.add(tokens.get(i));
				}
			}
			currCharIndex += currAttribute.getLength();

		}
		return tokensList;
	}

	/**
	 * Walks htmlparser nodes in document order. Text nodes (OTHER) are not reported; a tag is
	 * reported as '<' plus its name, then its attributes, then a one-character KEYWORD for its
	 * last character. A script tag sets a flag so the very next node, its body, goes to
	 * tokenizeScript. A ParserException is printed and ends the walk, leaving tokens already
	 * delivered; the returned list is always empty.
	 */
	public ArrayList<UnifiedToken> tokenizeHtmlParser(String text, TokenVisitor visitor) {
		ArrayList<UnifiedToken> tokensList = new ArrayList<UnifiedToken>();

		if (isAccumulateScope) {
			scopeAccumulator.addLanguageScope(0, text.length(), this);
		}

		Lexer lexer = new Lexer(text);
		try {

			Node node = lexer.nextNode();

			boolean nextAsScript = false;

			while (node != null) {
				UnifiedToken token = wrap(node);

				if (token.kindCategory != TokenKindCategory.OTHER) {
					visitor.visit(token);
				}

				// tokenize tag
				if (token.kindCategory == TokenKindCategory.KEYWORD) {
					tokenizeTag((Tag) node, visitor);
					UnifiedToken uToken = new UnifiedToken();
					uToken.kindCategory = TokenKindCategory.KEYWORD;
					uToken.beginIndex = node.getEndPosition() - 1;
					uToken.endIndex = uToken.beginIndex + 1;
					visitor.visit(uToken);
				}

				// Tested before the flag is recomputed below, so it applies only to the node right
				// after the script tag.
				if (nextAsScript) {
					tokenizeScript(node, visitor);
					nextAsScript = false;
				}

				// Accepts either the ScriptTag class or any tag whose name is "SCRIPT".
				if ((node instanceof Tag) && ((node instanceof ScriptTag) || (((Tag) node).getTagName().equals("SCRIPT")))) {
					nextAsScript = processNextAsScript((Tag) node, visitor);
				}

				node = lexer.nextNode();
			}

		} catch (ParserException e) {
			e.printStackTrace();
		}
		return tokensList;
	}

	@Override
	public ArrayList<UnifiedToken> tokenize(String text, TokenVisitor visitor) {
		return tokenizeJericho(text, visitor);
	}

	/**
	 * PHP tag types are registered before parsing so PHP blocks come back as their own tags. For
	 * each tag in document order, a PHP start tag has its content tokenized by the PHP model
	 * instead of being reported whole; any other tag is reported over its full span as COMMENT or
	 * KEYWORD. A qualifying script start tag then has its element content tokenized as JavaScript,
	 * and only after that are the tag's attribute names and values reported, so the visitor does
	 * not receive tokens in ascending position. Returns null; output goes only through the
	 * visitor.
	 */
	public ArrayList<UnifiedToken> tokenizeJericho(String text, TokenVisitor visitor) {
		if (isAccumulateScope) {
			scopeAccumulator.addLanguageScope(0, text.length(), this);
		}

		if (!registeredExtraTags) {
			// register PHP tag types
			PHPTagTypes.register();
			registeredExtraTags = true;
		}

		Source source = LexerCache.getHtmlLexer(text);

		List<net.htmlparser.jericho.Tag> elementList = source.getAllTags();

		for (net.htmlparser.jericho.Tag tag : elementList) {
			UnifiedToken token = wrap(tag);

			if ((tag instanceof StartTag) && isPhp((StartTag) tag)) {
				tokenizePhp(tag.getElement(), visitor);
			} else {
				visitor.visit(token);
			}

			if (tag instanceof StartTag) {
				StartTag startTag = (StartTag) tag;

				if (isScript(startTag)) {
					tokenizeScript(startTag.getElement(), visitor);
				}

				Attributes atts = startTag.getAttributes();
				if (atts != null) {
					for (net.htmlparser.jericho.Attribute att : startTag.getAttributes()) {
						Segment attSegment = att.getNameSegment();

						if (!isEmpty(attSegment)) {
							UnifiedToken tokenAtt = wrapAttName(attSegment);
							visitor.visit(tokenAtt);
						}

						// Including the quotes makes the STRING token run from the opening quote
						// to the closing one.
						Segment valSegment = att.getValueSegmentIncludingQuotes();
						if (!isEmpty(valSegment)) {
							UnifiedToken tokenAttVal = wrapAttValue(valSegment);
							visitor.visit(tokenAttVal);
						}
					}
				}
			}
		}

		return null;

	}

	/**
	 * A missing segment and a zero-length one are treated alike, so absent names and values
	 * produce no token.
	 */
	protected boolean isEmpty(Segment segment) {
		if (segment == null) {
			return true;
		} else {
			if (segment.getBegin() == segment.getEnd()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tokenizes the content between a Jericho script element's start and end tags, setting the
	 * visitor offset to the content start plus the previous offset and restoring it afterwards.
	 * Null content skips everything, and the returned list is always empty.
	 */
	public ArrayList<UnifiedToken> tokenizeScript(Element node, TokenVisitor visitor) {
		ArrayList<UnifiedToken> tokensList = new ArrayList<UnifiedToken>();
		Segment scriptTextNode = node.getContent();

		if (scriptTextNode != null) {
			if (isAccumulateScope) {
				scopeAccumulator.addLanguageScope(scriptTextNode.getBegin(), scriptTextNode.getEnd(), jsModel);
			}

			String scriptText = scriptTextNode.toString();
			int origOffset = visitor.getOffset();
			visitor.setOffset(scriptTextNode.getBegin() + origOffset);
			jsModel.tokenize(scriptText, visitor);
			visitor.setOffset(origOffset);

			if (isAccumulateScope) {
				scopeAccumulator.moveScopeUp();
			}
		}
		return tokensList;
	}

	/**
	 * Takes the opening delimiter as '<' plus the tag name, and the closing one as one character
	 * or a generic tag type's closing delimiter. For a 20-character tag at 100 with a 4-character
	 * name and a 2-character closer, segment characters 4 to 18 go to the PHP model and the scope
	 * is 104 to 118. Unlike script tokenizing, the visitor offset is set to the scope start
	 * itself, not added to the previous offset.
	 */
	public ArrayList<UnifiedToken> tokenizePhp(Element node, TokenVisitor visitor) {
		ArrayList<UnifiedToken> tokensList = new ArrayList<UnifiedToken>();
		Segment scriptTextNode = node.getStartTag();
		StartTag startTag = node.getStartTag();
		int openingDelimiterLength = startTag.getName().length() + 1; // + 1 for start tag char '<'
		int closingDelimiterLength = 1; // '>' by default

		if (startTag.getTagType() instanceof StartTagTypeGenericImplementation) {
			closingDelimiterLength = ((StartTagTypeGenericImplementation) startTag.getTagType()).getClosingDelimiter().length();
		}

		String nodeString = scriptTextNode.toString();
		String elementInnerContent = nodeString.substring(openingDelimiterLength - 1, nodeString.length() - closingDelimiterLength);
		int phpScopeStart = scriptTextNode.getBegin() + openingDelimiterLength - 1;
		int phpScopeEnd = scriptTextNode.getEnd() - closingDelimiterLength;

		if (scriptTextNode != null) {
			if (isAccumulateScope) {
				scopeAccumulator.addLanguageScope(phpScopeStart, phpScopeEnd, phpLanguageModel);
			}

			int origOffset = visitor.getOffset();
			visitor.setOffset(phpScopeStart);
			phpLanguageModel.tokenize(elementInnerContent, visitor);
			visitor.setOffset(origOffset);

			if (isAccumulateScope) {
				scopeAccumulator.moveScopeUp();
			}
		}
		return tokensList;
	}

	/**
	 * Builds up to two tokens from the raw lengths: an ATTRIBUTE for the name, then, after
	 * skipping the assignment text, a STRING for the value widened by 2 when quoted. For
	 * href="a.html" at 12: name 12..16, '=' moves to 17, value 17..25 (6 characters plus 2
	 * quotes). An entry with no name, value or quote gives an empty list.
	 */
	public ArrayList<UnifiedToken> wrap(Attribute attribute, int attributeStartIndex) {
		ArrayList<UnifiedToken> attributeTokens = new ArrayList<UnifiedToken>();
		int currOffset = attributeStartIndex;

		if (attribute.getName() != null) {
			UnifiedToken token = new UnifiedToken();
			token.beginIndex = currOffset;
			token.endIndex = attribute.getName().length() + token.beginIndex;
			currOffset = token.endIndex;
			token.kindCategory = TokenKindCategory.ATTRIBUTE;
			attributeTokens.add(token);
		}

		if (attribute.getAssignment() != null) {
			currOffset += attribute.getAssignment().length();
		}
		if (attribute.getValue() != null || attribute.getQuote() != 0) {
			UnifiedToken token = new UnifiedToken();
			token.beginIndex = currOffset;
			token.endIndex = token.beginIndex;
			if (attribute.getValue() != null) {
				token.endIndex += attribute.getValue().length();
			}

			if (attribute.getQuote() != 0) {
				token.endIndex += 2;
			}

			token.kindCategory = TokenKindCategory.STRING;

			attributeTokens.add(token);
		}

		return attributeTokens;
	}

	/**
	 * A tag covers only '<' and its raw name, so "<div id=x>" at 0 becomes 0..4 and attributes are
	 * added separately; a Remark covers its whole span as COMMENT; anything else is OTHER, which
	 * tokenizeHtmlParser does not report.
	 */
	public UnifiedToken wrap(Node pToken) {
		UnifiedToken token = new UnifiedToken();
		token.beginIndex = pToken.getStartPosition();
		token.endIndex = pToken.getEndPosition();

		if (pToken instanceof Tag) {
			token.endIndex = token.beginIndex + ((Tag) pToken).getRawTagName().length() + 1; // + 1 for '<' before rawTagName
			token.kindCategory = TokenKindCategory.KEYWORD;
		} else if (pToken instanceof Remark) {
			token.kindCategory = TokenKindCategory.COMMENT;
		} else {
			token.kindCategory = TokenKindCategory.OTHER;
		}

		return token;
	}

	/**
	 * Covers the whole Jericho tag, brackets included; only the comment tag type becomes COMMENT,
	 * and every other type, end tags included, becomes KEYWORD.
	 */
	public UnifiedToken wrap(net.htmlparser.jericho.Tag pToken) {
		UnifiedToken token = new UnifiedToken();
		token.beginIndex = pToken.getBegin();
		token.endIndex = pToken.getEnd();

		if (pToken.getTagType() == StartTagType.COMMENT) {
			token.kindCategory = TokenKindCategory.COMMENT;
		} else {
			token.kindCategory = TokenKindCategory.KEYWORD;
		}

		return token;
	}

	/**
	 * One ATTRIBUTE token over the whole Jericho attribute, name through value.
	 */
	public UnifiedToken wrap(net.htmlparser.jericho.Attribute pToken) {
		UnifiedToken token = new UnifiedToken();
		token.beginIndex = pToken.getBegin();
		token.endIndex = pToken.getEnd();
		token.kindCategory = TokenKindCategory.ATTRIBUTE;
		return token;
	}

	public UnifiedToken wrapAttName(Segment pToken) {
		UnifiedToken token = new UnifiedToken();
		token.beginIndex = pToken.getBegin();
		token.endIndex = pToken.getEnd();
		token.kindCategory = TokenKindCategory.ATTRIBUTE;
		return token;
	}

	/**
	 * Receives value segments that include their quotes, so the STRING token covers the quotes
	 * too.
	 */
	public UnifiedToken wrapAttValue(Segment pToken) {
		UnifiedToken token = new UnifiedToken();
		token.beginIndex = pToken.getBegin();
		token.endIndex = pToken.getEnd();
		token.kindCategory = TokenKindCategory.STRING;
		return token;
	}

	/**
	 * Skips HTML models because this instance is itself in availableLanguageModels, and calling
	 * onPause on it would re-enter this method without end. intervalUpdater is paused after the
	 * nested models.
	 */
	@Override
	public void onPause() {
		for (BaseLanguageModel currLanguageModel : availableLanguageModels.values()) {
			if (!(currLanguageModel instanceof HTMLLanguageModel)) {
				currLanguageModel.onPause();
			}
		}

		intervalUpdater.pause();
	}

	/**
	 * Every run target is reported available for HTML, unlike C#, which allows only IDEOne.
	 */
	@Override
	public boolean isIDEOneRunable() {
		return true;
	}

	@Override
	public boolean isSL4ARunable() {
		return true;
	}

	@Override
	public boolean isWebBrowserRunable() {
		return true;
	}
}
