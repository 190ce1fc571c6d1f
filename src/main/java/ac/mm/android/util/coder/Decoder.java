package ac.mm.android.util.coder;

/**
 * 解码器
 * @see Encoder
 * @param <I> 输入的数据类型
 * @param <C> 解码的一些条件
 * @param <O> 输出的数据类型
 */
public interface Decoder<I,C,O> {
	
	/**
	 * @param data 输入的数据
	 * @param conditions 解码的某些条件，可以为空，或其它没有联系的参数集合
	 */
	public O decode(I data,C conditions);
	
}
