/*
 * A ByteBlock variant whose getDefaultBytes decodes its constant through ByteCodec on each call.
 */
package app.data;

final class ZeroFillBlockAlt extends ByteBlock {
	ZeroFillBlockAlt(final byte[] rawData) {
		super(rawData);
	}

	@Override
	protected final byte[] getDefaultBytes() {
		return ByteCodec.decode("");
	}
}
