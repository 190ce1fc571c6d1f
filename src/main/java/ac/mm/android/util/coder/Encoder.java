/*
 * Declares the encoding counterpart of Decoder, turning input data plus conditions into output.
 */
package ac.mm.android.util.coder;

/**
 * 编码器
 * @see Decoder
 */
public interface Encoder<I,C,O> {
	
	public O encode(I data,C conditions);
	
}
