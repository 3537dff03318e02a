/*
 * Builds the HELLO handshake request and parses the reply. A request always carries the
 * series-specific magic; unless it is built stripped, it also carries the configured file-send
 * part size and a non-empty cookie when they exist. Parsing checks the response status, requires
 * exactly one magic equal to the expected one and at most one cookie, and wraps the result in a
 * Hello that keeps the response. Every constructor path takes a new transaction number, including
 * the one used by parsing. toString and dump show the response when there is one, otherwise the
 * request.
 */
package com.solrefen.primus.jce.handshake;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.dump.Dump;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.PrimusSerializable;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.series.SeriesSpecific;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;

import java.nio.ByteBuffer;

/**
 * For negotiating session control information between SPI and Primus
 * 
 */
public class Hello implements PrimusSerializable, Dump {

    /**
     * Read once when the class loads; if the property is unset, the size stays null and requests
     * carry no DATA_SIZE part.
     */
    private static final String sadvertizeFileSendPartByteSize = PrimusJceConfiguration.getStringProperty("advertizeFileSendPartByteSize"
            , null);
    private static final Integer advertizeFileSendPartByteSize = sadvertizeFileSendPartByteSize == null ? null
            : Integer.valueOf(PrimusJceConfiguration.parseInt(sadvertizeFileSendPartByteSize));

	private static final byte[] MAGIC = SeriesSpecific.getHelloMagic();

	/**
	 * The prototype is stripped, so its request holds only the magic.
	 */
	public static final Hello PROTOTYPE = new Hello(true);

	private final byte[] cookie;

	private final int session;

	private final Request request;

	private final Response response;

	public Hello() {
		this((byte[]) null);
	}

	public Hello(final byte[] cookie) {
		this(cookie, (Response) null);
	}

	private Hello(final byte[] cookie, final Response response) {
		this(cookie, response, false);
	}

	private Hello(final boolean stripped) {
		this((byte[]) null, (Response) null, stripped);
	}

	private Hello(final byte[] cookie, final Response response, final boolean stripped) {
		this.session = HsmTransactionNumber.INSTANCE.next();
		// A null cookie becomes an empty array, so getCookie always has an array to clone, and an
		// empty cookie adds no COOKIE part.
		final byte[] nonNullCookie = cookie == null ? new byte[0] : cookie;
		this.cookie = nonNullCookie;
		assert this.cookie != null;
		this.request = constructRequest(session, nonNullCookie, stripped);
		assert this.request != null;
		this.response = response;
	}

	private static Request constructRequest(final int session, final byte[] cookie, final boolean stripped) {
		final Payload payload = new Payload();
		payload.add(new PayloadPart(PayloadTypes.MAGIC, MAGIC));
		if (!stripped) {
			if (advertizeFileSendPartByteSize != null) {
				payload.add(new PayloadPart(PayloadTypes.DATA_SIZE, advertizeFileSendPartByteSize.intValue()));
			}
			if (cookie != null && cookie.length != 0) {
				payload.add(new PayloadPart(PayloadTypes.COOKIE, cookie));
			}
		}
		final Request request = new Request(session, JceCommands.HELLO, payload);
		return request;
	}

	@Override
	public int size() {
		assert this.request != null;
		return request.size();
	}

	@Override
	public int alignment() {
		assert this.request != null;
		return request.alignment();
	}

	@Override
	public void serialize(final ByteBuffer buf) {
		assert this.request != null;
		request.serialize(buf);
	}

	/**
	 * The status check runs before the parts are scanned, so an error response is reported before
	 * any magic or cookie problem.
	 */
	public static Hello deserializeFrom(final ByteBuffer buf) {
		final Response response;
		{
			response = (Response) Response.PROTOTYPE.deserialize(buf);
		}
		assert response != null;
		SpiHelper.checkStatus(response);

		byte[] magic = null;
		byte[] cookie = null;
		// A second MAGIC or COOKIE part throws ResponseException; parts of any other type are
		// skipped.
		for (final PayloadPart pp : response.getPayload().getParts()) {
			final int type = pp.getType();
			if (type == PayloadTypes.MAGIC) {
				if (magic != null) {
					throw new ResponseException("more than one magic");
				}
				magic = pp.getData();
				assert magic != null;
			}
			else if (type == PayloadTypes.COOKIE) {
				if (cookie != null) {
					throw new ResponseException("more than one cookie");
				}
				cookie = pp.getData();
				assert cookie != null;
			}
			else {
				// other types are ignored
			}
		}
		if (magic == null) {
			throw new ResponseException("no magic");
		}
		// A missing magic and a wrong magic are reported as separate errors; the comparison uses
		// Credentials.equals on the bytes.
		if (!Credentials.equals(magic, MAGIC)) {
			throw new ResponseException("bad magic");
		}
		// When the response has no COOKIE part, cookie is still null here and the constructor
		// turns it into an empty array.
		return new Hello(cookie, response);
	}

	@Override
	public PrimusSerializable deserialize(final ByteBuffer buf) {
		return deserializeFrom(buf);
	}

	public byte[] getCookie() {
		assert this.cookie != null;
		// A copy is returned, so callers cannot change the stored cookie.
		return cookie.clone();
	}

	public Response getResponse() {
		return response;
	}

	public Request getRequest() {
		return request;
	}

	/**
	 * Uses the same comparison as parsing but throws PrimusProviderException with the received
	 * magic in hex instead of a ResponseException.
	 */
	public static void verifyMagic(final byte[] magic) {
		if (!Credentials.equals(magic, MAGIC)) {
			throw new PrimusProviderException("wrong magic: "
				+ HexBytesEncoding.encode(magic));
		}
	}

	@Override
	public String toString() {
		if (response == null) {
			return "Hello " + request;
		}
		else {
			return "Hello " + response;
		}
	}

	@Override
	public String dump() {
		if (response == null) {
			return request.dump();
		}
		else {
			return response.dump();
		}
	}
}
