package unnamed;

/**
 * Receives what the Bluetooth search and the PC sync have to show.
 */
public interface ScreenListener {
	void showList();

	void addItem(String item);

	void handleAction(byte action);

	void showError(String errorText);

	void showFailure(String errorText);
}
