package net.sourceforge.bravazo.mobile;

/**
 * Исключение с кодом, по которому выбирается текст сообщения об ошибке.
 *
 */
public final class CodedError extends BravazoException {
	
	/**
	 * Конструктор исключения с заданным кодом.
	 * @param code код возникшего исключения
	 */
	public CodedError (int code) {
		super(code);
	}
	
	/**
	 * Возвращает надпись, связанную с возникшим исключением.
	 * @return Исключение произошедшей ошибки
	 * @throws DefaultError Если коду не соответствует ни одна надпись. 
	 */
	public final String getErrorText() throws DefaultError {
		// Codes 1 to 3 have their own text. Any other code throws a DefaultError, whose text is
		// always ERROR_UNKNOWN.
		switch (code) {
		case 1:
			return Strings.ERROR_CODE_1;
		case 2:
			return Strings.ERROR_CODE_2;
		case 3:
			return Strings.ERROR_CODE_3;
		default:
			throw new DefaultError(2);
		}
	}
}
