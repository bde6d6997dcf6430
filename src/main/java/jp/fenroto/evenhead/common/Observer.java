package jp.fenroto.evenhead.common;

/**
 * update 関数は通知を受けた際に呼び出されます。
 *
 */
public interface Observer {
	/**
	 * 通知を受けた際に呼び出されます。
	 * @param from 通知元
	 * @param data 渡される情報
	 */
	public void update(Subject from, Object data);
}
