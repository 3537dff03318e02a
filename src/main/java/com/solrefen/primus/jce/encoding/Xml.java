/*
 * Parses a restricted XML-like text into a tree of key/value pairs and looks values up by element
 * name. valueOf first cuts the text at '<' and '>' into tokens: tags, whitespace runs and content.
 * parse then rewrites that token list in several passes over one ListIterator. The passes drop
 * declarations, expand self-closing tags, drop formatting whitespace and fold each on tag + text +
 * off tag into a Pair. The remaining tags are then matched recursively into nested Xml objects,
 * and attributes are split off tag names and ignored. The find methods search pairs in document
 * order, optionally descending into nested values, and the KVStruct methods use the String-only
 * variants.
 */
package com.solrefen.primus.jce.encoding;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class Xml implements KVStruct {
	/**
	 * Children of one element in document order; a value is a String for a leaf or an Xml for a
	 * nested element. Duplicate keys are kept, and find returns the first.
	 */
	final Pair pairs[];
	static abstract class Token {
		final String s;
		Token(final String s) {
			this.s=check(s);
		}
		public String toString() {
			return s;
		}
		/**
		 * Classification order matters: tag first, then whitespace, then Content, which accepts
		 * any non-null text. The empty string fails Tag ("empty") but passes WhiteSpace, because
		 * its loop has nothing to reject. Text like "<?x>" fails every tag subclass and ends up as
		 * Content.
		 */
		static Token from(final String s) {
			try {
				return Tag.from(s);
			}
			catch(final IllegalArgumentException e) {
				try {
					return WhiteSpace.from(s);
				}
				catch(final IllegalArgumentException e1) {
					return Content.from(s);
				}
			}
		}
	}
	static abstract class Tag extends Token {
		final String tag;
		final boolean declarationtag;
		final boolean offtag;
		final boolean standalonetag;
		final String attributes;
		Tag(String s) {
			super(s);
			check("empty",s.length()!=0);
			check("no start of tag",s.charAt(0)=='<');
			check("no end of tag",s.charAt(s.length()-1)=='>');
			// Strips only the outer angle brackets; the markers inside are peeled off one by one
			// below.
			String tag=s.substring(1,s.length()-1);
			boolean declarationtag=false;
			boolean offtag=false;
			boolean standalonetag=false;
			// The length check rejects "<?>", whose single '?' cannot be both start and end of a
			// declaration.
			if(tag.length()!=0 && tag.charAt(0)=='?') {
				check("no end of declaration",tag.length()>1 && tag.charAt(tag.length()-1)=='?');
				tag=tag.substring(1,tag.length()-1);
				declarationtag=true;
			}
			if(tag.length()!=0 && tag.charAt(0)=='/') {
				tag=tag.substring(1);
				offtag=true;
			}
			// This runs after the leading '/' is removed, so "</a/>" sets both flags and is
			// rejected below.
			if(tag.length()!=0 && tag.charAt(tag.length()-1)=='/') {
				tag=tag.substring(0,tag.length()-1);
				standalonetag=true;
			}
			check("declaration tag / off tag / standalone tag mismatch",!declarationtag||!(offtag||standalonetag));
			check("off tag / standalone tag mismatch",!offtag||!standalonetag);
			String attributes=null;
			// Only the first space separates name from attributes, e.g. "token name=\"Token1\""
			// gives tag "token" and attributes "name=\"Token1\"".
			if(tag.contains(" ")) {
						int p=tag.indexOf(" ");assert p!=-1;
				attributes=tag.substring(p+1);
						tag=tag.substring(0,p);
			}
			this.tag=tag;
			this.declarationtag=declarationtag;
			this.offtag=offtag;
			this.standalonetag=standalonetag;
			this.attributes=attributes;
		}
		/**
		 * Each subclass constructor rejects the wrong flags, so the first that succeeds decides
		 * the kind. OnTag is last and accepts only unflagged tags. If all four fail, the exception
		 * reaches Token.from, which falls back to whitespace or content.
		 */
		static Tag from(final String s) {
			try {
				return DeclarationTag.from(s);
			}
			catch(final IllegalArgumentException e) {
				try {
					return StandaloneTag.from(s);
				}
				catch(final IllegalArgumentException e1) {
					try {
						return OffTag.from(s);
					}
					catch(final IllegalArgumentException e2) {
						return OnTag.from(s);
					}
				}
			}
		}
	}
	static class DeclarationTag extends Tag {
		DeclarationTag(final String s) {
			super(s);
			check("no declaration tag",declarationtag);
		}
		static DeclarationTag from(final String s) {
			return new DeclarationTag(s);
		}
		static DeclarationTag byname(final String n) {
			return from("<?"+check(n)+"?>");
		}
	}
	static class OnTag extends Tag {
		OnTag(final String s) {
			super(s);
			check("declaration tag",!declarationtag);
			check("off tag instead of on tag",!offtag);
			check("standalone tag instead of on tag",!standalonetag);
		}
		static OnTag from(final String s) {
			return new OnTag(s);
		}
		static OnTag byname(final String n) {
			return from("<"+check(n)+">");
		}
	}
	static class OffTag extends Tag {
		OffTag(final String s) {
			super(s);
			check("declaration tag",!declarationtag);
			check("not an off tag",offtag);
		}
		static OffTag from(final String s) {
			return new OffTag(s);
		}
		static OffTag byname(final String n) {
			return from("</"+check(n)+">");
		}
	}
	static class StandaloneTag extends Tag {
		StandaloneTag(final String s) {
			super(s);
			check("declaration tag",!declarationtag);
			check("not a standalone tag",standalonetag);
		}
		static StandaloneTag from(final String s) {
			return new StandaloneTag(s);
		}
		static StandaloneTag byname(final String n) {
			return from("<"+check(n)+"/>");
		}
	}
	static class WhiteSpace extends Token {
		 WhiteSpace(final String s) {
			super(s);
			// Every character must pass iswhitespace; a single other character makes the whole
			// token fail, so Token.from treats it as Content.
			for(final char c:s.toCharArray())
				check("not white space",iswhitespace(c));
		}
		static WhiteSpace from(final String s) {
			return new WhiteSpace(s);
		}
	}
	static class Content extends Token {
		Content(final String s) {
			super(s);
		}
		static Content from(final String s) {
			return new Content(s);
		}
	}
	/**
	 * Value must be non-null and either a String or an Xml, so find can use null to mean "absent".
	 */
	static class Pair {
		final String key;
		final Object value;
		Pair(final String key,final Object value) {
			check(key);
			check(value);
			check("type",value instanceof String || value instanceof Xml);
			this.key=key;
			this.value=value;
		}
		public String toString() {
			return key+"="+value;
		}
	}
	Xml(final Pair pairs[]) {
		this.pairs=check(pairs);
	}
	/**
	 * Returns its argument so a null check can be chained into an assignment; null gives
	 * IllegalArgumentException("null").
	 */
	static <T>T check(final T what) {
		check("null",what!=null);
		return what;
	}
	static void check(final String msg,final boolean what) {
		if(! what )
			throw msg==null?new IllegalArgumentException():new IllegalArgumentException(msg);
	}
	/**
	 * Each loop emits the text before the next '<' as one token, then '<' through the next '>' as
	 * another. Example: "<a>x</a>" gives "<a>", "x", "</a>", "". The trailing "" appears because
	 * offset reaches the end and the last substring is empty.
	 */
	static Token[] tokenize(final String s) {
		check(s);
		final List<Token> tokens=new LinkedList<Token>();
		int offset=0;
		do {
			assert offset>=0;
			assert offset<=s.length();
			final int starttag=s.indexOf('<',offset);
			final int endtag=s.indexOf('>',offset);
			if(starttag==-1 && endtag==-1) {
				tokens.add(Token.from(s.substring(offset)));
				break;
			}
					// A '<' with no later '>', a '>' with no '<', or a '>' before the next '<' (as
					// in "a>b<") all fail here.
					check("end tag missing",endtag!=-1);
			check("sole end tag",starttag!=-1);
			check("start tag / end tag mixup",starttag<endtag);
			check("internal parser error",starttag>=offset);
			if(starttag>offset) {
				tokens.add(Token.from(s.substring(offset,starttag)));
				offset=starttag;
			}
			final int next=endtag+1;
			check("internal parser error",next>=offset);
			tokens.add(Token.from(s.substring(offset,next)));
			offset=next;
		}
		while(true);
		return tokens.toArray(new Token[0]);
	}
	/**
	 * Null input gives null; malformed input gives IllegalArgumentException rather than a null
	 * result.
	 */
	public static Xml valueOf(final String xml) {
		if(xml==null)
			return null;
		return parse(tokenize(xml));
	}
	static Xml parse(final Token src[]) {
		check(src);
		// The array is copied into a LinkedList because the passes below remove and insert through
		// the iterator. Each pass ends by rewinding to the start.
		final List<Object> s=new LinkedList<Object>(Arrays.asList(src));
		ListIterator<Object> i=s.listIterator();
		// drop declarations
		while(i.hasNext()) {
			final Object t=i.next();
			if(t instanceof DeclarationTag)
				i.remove();
		}
		while(i.hasPrevious()) i.previous();
		// expand standalone tags into on tag + off tag
		while(i.hasNext()) {
			final Object t=i.next();
			// ListIterator.add inserts before the cursor, so the two new tags are not visited
			// again. <SignaturePublicKey/> becomes <SignaturePublicKey></SignaturePublicKey>.
			if(t instanceof StandaloneTag) {
				i.remove();
				final String n=((Tag)t).tag;
				i.add(OnTag.byname(n));
				i.add(OffTag.byname(n));
			}
		}
		while(i.hasPrevious()) i.previous();
		// drop white space unless it is the sole content of an element
		while(i.hasNext()) {
			final Object t=i.next();
			// Peeks at both neighbours and ends with the cursor just before t, with t as the last
			// returned element, so i.remove() removes t. Only whitespace directly between an on
			// tag and an off tag survives, e.g. "<a> </a>". The indentation and trailing "" tokens
			// are removed.
			if(t instanceof WhiteSpace) {
				Object x=i.previous();assert x==t;
				Object p=null;
				if(i.hasPrevious()) {
					p=i.previous();assert p!=t;
					x=i.next();assert x==p;
				}
				x=i.next();assert x==t;
				Object n=null;
				if(i.hasNext()) {
					n=i.next();assert n!=t;
					x=i.previous();assert x==n;
					x=i.previous();assert x==t;
				}
				if(p instanceof OnTag && n instanceof OffTag) {
					x=i.next();assert x==t;
					continue;
				}
				i.remove();
			}
		}
		while(i.hasPrevious()) i.previous();
		while(i.hasNext()) {
			final Object t=i.next();
			// Surviving whitespace becomes the element's text so the fold pass treats it like any
			// other content.
			if(t instanceof WhiteSpace) {
				i.remove();
				i.add(Content.from(((Token)t).s));
			}
		}
		while(i.hasPrevious()) i.previous();
		while(i.hasNext()) {
			final Object t=i.next();
			if(t instanceof OnTag) {
				Object n=null;
				if(i.hasNext()) {
					n=i.next();assert n!=t;
					final Object x=i.previous();assert x==n;
				}
				// Inserted between the two tags, since the peek left the cursor there. Names are
				// not compared here; the fold pass checks them.
				if(n instanceof OffTag) // <this/> = <this></this>
					i.add(Content.from(""));
			}
		}
		while(i.hasPrevious()) i.previous();
		// fold on tag + content + off tag into a key/value pair
		while(i.hasNext()) {
			final Object t=i.next();
			// Any content must sit directly between matching on and off tags, so text next to
			// child elements is rejected.
			if(t instanceof Content) {
				Object x=i.previous();assert x==t;
				Object p=null;
				if(i.hasPrevious()) {
					p=i.previous();assert p!=t;
					x=i.next();assert x==p;
				}
				x=i.next();assert x==t;
				Object n=null;
				if(i.hasNext()) {
					n=i.next();assert n!=t;
					x=i.previous();assert x==n;
					x=i.previous();assert x==t;
				}
				check("bad content location",p instanceof OnTag && n instanceof OffTag);
				check("tags don't fit",((Tag)p).tag.equals(((Tag)n).tag));
				// The cursor sits before t, so this removes p, t and n in turn and adds the Pair
				// where they were.
				i.previous();i.remove();
				i.next();i.remove();
				i.next();i.remove();
				i.add(new Pair(((Tag)p).tag,((Token)t).s));
			}
		}
		while(i.hasPrevious()) i.previous();
		final Object tag;
		// Each leaf is now a Pair, so the root is either an OnTag with children or, for a leaf
		// root such as sample3, a single Pair. If the passes leave nothing, i.next() throws
		// NoSuchElementException.
		check("XML not starting with a on tag",(tag=i.next()) instanceof OnTag || tag instanceof Pair);
		if(tag instanceof OnTag)
			return parse((OnTag)tag,i);
		if(tag instanceof Pair)
			return parse((Pair)tag,i);
		throw new IllegalStateException();
	}
	/**
	 * Consumes tokens up to this tag's off tag. Nested on tags recurse on the same iterator, so
	 * each call resumes after its child's off tag. The result holds the children only; the root's
	 * own name is not stored.
	 */
	static Xml parse(final OnTag tag,ListIterator<Object> i) {
		check(tag);
		check(i);
		final String name=tag.tag;
		assert name!=null;
		final List<Pair> pairs=new LinkedList<Pair>();
		while(i.hasNext()) {
			final Object n=i.next();
			assert n!=null;
			if(n instanceof Pair) {
				final Pair p=(Pair)n;
				pairs.add(p);
				continue;
			}
			if(n instanceof OffTag) {
				final OffTag t=(OffTag)n;
				final String name2=t.tag;
				assert name2!=null;
				check("on tag / off tag name mismatch",name2.equals(name));
				return new Xml(pairs.toArray(new Pair[0]));
			}
			if(n instanceof OnTag) {
				final OnTag t=(OnTag)n;
				final Pair p=new Pair(t.tag,parse(t,i));
				pairs.add(p);
				continue;
			}
			// Always throws; no Content or other token may remain at this level after the fold
			// pass.
			check("unexpected token "+n.getClass().getSimpleName(),false);
		}
		// Reached when the tokens run out before this element's off tag.
		check("tokens exhausted",false);
		throw new IllegalStateException();
	}
	/**
	 * Leaf root case: the single pair must be the last token.
	 */
	static Xml parse(final Pair pair,final ListIterator<Object> i) {
		check(pair);
		check(i);
		final String name=pair.key;
		assert name!=null;
		final List<Pair> pairs=new LinkedList<Pair>();
		pairs.add(pair);
		check("tokens not exhausted",!i.hasNext());
		return new Xml(pairs.toArray(new Pair[0]));
	}
	static boolean iswhitespace(final char c) {
		switch(c) {
		case ' ':
		case '\t':
		case '\n':
		case '\f':
		case '\r':
		case 11: //vertical tab
			return true;
		default:
			return false;
		}
	}
	/**
	 * Searches only this level's pairs, comparing keys with equals.
	 */
	public Object find(final String what) {
		return find(what,false);
	}
	public String findString(final String what) {
		final Object o=find(what);
		// A nested element is turned into text with String.valueOf instead of being skipped.
		return o==null?null:String.valueOf(o);
	}
	public Object finddeep(final String what) {
		return find(what,true);
	}
	public String finddeepString(final String what) {
		final Object o=finddeep(what);
		return o==null?null:String.valueOf(o);
	}
	public String findStringX(final String what) {
		final Object o=find(what);
		// Returns null both when the key is missing and when it names an element with children.
		return o instanceof String?(String)o:null;
	}
	public String finddeepStringX(final String what) {
		final Object o=finddeep(what);
		return o instanceof String?(String)o:null;
	}
	public String findStringXcheck(final String what) {
		// Throws IllegalArgumentException("null") when findStringX would give null.
		return check(findStringX(what));
	}
	public String finddeepStringXcheck(final String what) {
		return check(finddeepStringX(what));
	}
	/**
	 * Depth-first in document order: a pair's own key is checked before its subtree, and the
	 * subtree before later siblings. For sample2, finddeep("timelock") gives the value under
	 * rule_use. A matching key whose value is an Xml returns that Xml.
	 */
	Object find(final String what,final boolean deep) {
		for(final Pair pair:pairs) {
			assert pair!=null;
			assert pair.key!=null;
			if(pair.key.equals(what))
				return pair.value;
			if(deep && pair.value instanceof Xml) {
				final Object deepvalue=((Xml)pair.value).find(what,deep);
				// Pair values are never null, so null from the nested call can only mean "not
				// found there".
				if(deepvalue!=null)
					return deepvalue;
			}
		}
		return null;
	}
	/**
	 * The checks are Java assertions; with assertions off only parsing runs. sample3 is only
	 * required not to throw.
	 */
	static void test() throws Exception {
		Xml xml;
		xml=valueOf(sample);
		assert xml!=null;
		assert xml.finddeepStringX("SignaturePublicKey").equals("");
		xml=valueOf(sample2);
		assert xml!=null;
		assert xml.finddeepStringX("blocked").equals("false");
		valueOf(sample3);
	}
	static final String sample=
		"<PrimusFileEncryption>\n"+
		"    <SignatureAlgo>ECDSA(SHA-512)</SignatureAlgo>\n"+
		"    <CipherAlgo>CTR-BE(AES)</CipherAlgo>\n"+
		"    <MacAlgo>HMAC(SHA-256)</MacAlgo>\n"+
		"    <CipherKeyLen>32</CipherKeyLen>\n"+
		"    <MacKeyLen>32</MacKeyLen>\n"+
		"    <MacTagLen>32</MacTagLen>\n"+
		"    <ReceiverPublicKey>046B7606DD073F7526413134E49796B2C801AEC054B189CDFD07B73451BCA05C13FA39819D4AFE5B0D5B90F49063E66DC35B87D8D88BF4E2E0C4147BA76F642A84</ReceiverPublicKey>\n"+
		"    <SenderPublicKey>04BBFF79400FAACDE3F8CF90722D5E40754BCA01C60E4C36A9C70CC195D1B4AE1ADB243D8194733F56F7602EC4A9439EA0076E9D63A9459C6B0078B2127DF1668F</SenderPublicKey>\n"+
		"    <SignaturePublicKey/>\n"+
		"    <TailLength>0</TailLength>\n"+
		"    <Nonce>8705E0C88F377116DA1622AB05938D51</Nonce>\n"+
		"</PrimusFileEncryption>\n";
	/**
	 * Has attributes, tabs and repeated names such as token and group under different parents. The
	 * attributes are dropped, so only element names and text are reachable.
	 */
	static final String sample2=
		"<private_key creation=\"generated\">\n"+
		"\t<label>TSB_TUTORIAL_3-COMPLEX</label>\n"+
		"\t<create_time>2020-06-24T09:13:21Z</create_time>\n"+
		"\t<attest_time>2020-06-24T09:19:40Z</attest_time>\n"+
		"\t<algorithm>EC</algorithm>\n"+
		"\t<algorithm_oid>1.2.840.10045.2.1</algorithm_oid>\n"+
		"\t<curve_oid>1.3.132.0.10</curve_oid>\n"+
		"\t<public_key>MIIBMzCB7AYHKoZIzj0CATCB4AIBATAsBgcqhkjOPQEBAiEA/////////////////////////////////////v///C8wRAQgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAEIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHBEEEeb5mfvncu6xVoGKVzocLBwKb/NstzijZWfKBWxb4F5hIOtp3JqPEZV2k+/wOEQio/Re0SKaFVBmcR9CP+xDUuAIhAP////////////////////66rtzmr0igO7/SXozQNkFBAgEBA0IABPHuto+RofRffDvqWANNv9XAnPZzv2QgCl3A7tKhmn1A8GyOrjDe7dNaGup/m3TDU1gKtmp2f5kUnHZvmQ/LbG4=</public_key>\n"+
		"\t<address_truncated format=\"BTC\">EBB19FACCDD1195A0B1D0B411A37240AE9B8300A</address_truncated>\n"+
		"\t<attributes>\n"+
		"\t\t<decrypt>false</decrypt>\n"+
		"\t\t<sign>true</sign>\n"+
		"\t\t<unwrap>false</unwrap>\n"+
		"\t\t<derive>false</derive>\n"+
		"\t\t<sensitive>true</sensitive>\n"+
		"\t\t<always_sensitive>true</always_sensitive>\n"+
		"\t\t<extractable>false</extractable>\n"+
		"\t\t<never_extractable>true</never_extractable>\n"+
		"\t\t<modifiable>false</modifiable>\n"+
		"\t\t<copyable>true</copyable>\n"+
		"\t\t<destroyable>true</destroyable>\n"+
		"\t</attributes>\n"+
		"\t<policy>\n"+
		"\t\t<key_status>\n"+
		"\t\t\t<blocked>false</blocked>\n"+
		"\t\t</key_status>\n"+
		"\t\t<rule_use>\n"+
		"\t\t\t<token name=\"Token1\">\n"+
		"\t\t\t\t<timelock>0</timelock>\n"+
		"\t\t\t\t<timeout>3600</timeout>\n"+
		"\t\t\t\t<group name=\"FinanceOfficers\">\n"+
		"\t\t\t\t\t<quorum>1</quorum>\n"+
		"\t\t\t\t\t<approval type=\"public_key\" name=\"FinanceOfficer2\">MFYwEAYHKoZIzj0CAQYFK4EEAAoDQgAEB1WLdBR5T3Yan52cu9xKI0LMETjeuKC65r+15nadtJoT2EFPnRuJZ5EOMz6fRzf3ExLI3+jO4jReHj7/tiZOMg==</approval>\n"+
		"\t\t\t\t\t<approval type=\"public_key\" name=\"FinanceOfficer1\">MFYwEAYHKoZIzj0CAQYFK4EEAAoDQgAEpXT7B3PyhPLT3vzVz1jWe6t5NmkAA3A+oz7LwPuxvBrEX3KJrRUxyDyw7qAaXSDRZwH5P8tQ1C1FzhT0hMMK+Q==</approval>\n"+
		"\t\t\t\t</group>\n"+
		"\t\t\t\t<group name=\"RiskOfficers\">\n"+
		"\t\t\t\t\t<quorum>1</quorum>\n"+
		"\t\t\t\t\t<approval type=\"public_key\" name=\"RiskOfficer1\">MFYwEAYHKoZIzj0CAQYFK4EEAAoDQgAEiaQJpi5o4xBwp7m7UYRN32+RQDZxM6iVVWnCWiXJJCb5ynID73I8TIegiyRzk0yNNCkuPWaChVqfAESNNV6fQg==</approval>\n"+
		"\t\t\t\t\t<approval type=\"public_key\" name=\"RiskOfficer2\">MFYwEAYHKoZIzj0CAQYFK4EEAAoDQgAEpeeOY7L02jwxJi+z40BMKjD2xf7md8wRQSna3JvfYYPUejRtxDX0tRQWmg9r0PEj6h4aenNAoo+2pXiKRdsInA==</approval>\n"+
		"\t\t\t\t</group>\n"+
		"\t\t\t</token>\n"+
		"\t\t</rule_use>\n"+
		"\t\t<rule_block>\n"+
		"\t\t\t<token name=\"Token1\">\n"+
		"\t\t\t\t<timelock>0</timelock>\n"+
		"\t\t\t\t<timeout>0</timeout>\n"+
		"\t\t\t</token>\n"+
		"\t\t</rule_block>\n"+
		"\t\t<rule_unblock>\n"+
		"\t\t\t<token name=\"Token1\">\n"+
		"\t\t\t\t<timelock>0</timelock>\n"+
		"\t\t\t\t<timeout>0</timeout>\n"+
		"\t\t\t</token>\n"+
		"\t\t</rule_unblock>\n"+
		"\t\t<rule_modify>\n"+
		"\t\t\t<token name=\"Token1\">\n"+
		"\t\t\t\t<timelock>0</timelock>\n"+
		"\t\t\t\t<timeout>0</timeout>\n"+
		"\t\t\t</token>\n"+
		"\t\t</rule_modify>\n"+
		"\t</policy>\n"+
		"</private_key>\n";
	/**
	 * A single leaf element with an attribute, parsed through the Pair branch of parse.
	 */
	static final String sample3=
		"<customization signature=\"Z/M4/DOaOY9QhkB//Rrjxj1u+UV+wojj\">St3tldPTh5el3r3zgVMsAZrcrzC5sRTP</customization>";

	/**
	 * Shallow, String-only lookup; null for a missing key or an element with children.
	 */
	@Override public String findKey(String key) {
		return findStringX(key);
	}
	@Override public String finddeepKey(String key) {
		return finddeepStringX(key);
	}

	/**
	 * As findKey, but throws IllegalArgumentException instead of returning null.
	 */
	@Override public String findKeyCheck(String key) {
		return findStringXcheck(key);
	}

	@Override public String finddeepKeyCheck(String key) {
		return finddeepStringXcheck(key);
	}
}
