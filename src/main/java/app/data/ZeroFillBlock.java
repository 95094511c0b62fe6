/*
 * A ByteBlock built from the given raw bytes, with default bytes decoded through ByteCodec.
 */
package app.data;

final class ZeroFillBlock extends ByteBlock {
	ZeroFillBlock(final byte[] rawData) {
		super(rawData);
	}

	@Override
	protected final byte[] getDefaultBytes() {
		return ByteCodec.decode("");
	}
}
