package net.sourceforge.bravazo.mobile;

/**
 * Исключение для системы, используемое по-умолчанию.
 *
 */

public final class DefaultError extends BravazoException {
	
	/**
	 * Конструктор исключения. Переданный код не используется, исключение
	 * всегда получает код 2.
	 * @param code код возникшего исключения
	 */
	public DefaultError (int code) {
		super(2);
	}
	
	/**
	 * Возвращает описывающее исключение сообщение.
	 * @return Описывающее исключение сообщение
	 */
	public final String getErrorText() {
		// The code is always 2 here, so this always returns ERROR_UNKNOWN.
		switch (code) {
			case 0:
				return Strings.ERROR_GENERIC;
			default:
				return Strings.ERROR_UNKNOWN;
		}
		
	}
}
