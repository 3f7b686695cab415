/*
 * Exposes game settings, screen graphics and state checks as instance methods of an SmsBilling
 * subclass. Each method forwards to one static GameSettings method, except getDefaultOptions,
 * which builds a fixed array. None keeps state of its own, so every result depends on GameSettings
 * having been set up, which refresh triggers through initConfig.
 */
import javax.microedition.lcdui.Graphics;

public class DisplayFacade extends SmsBilling {
	public String getText() {
		return GameSettings.getRecordStoreName();
	}
	public String[] getButtons() {
		return GameSettings.getButtonLabels();
	}
	public int getCounter() {
		return GameSettings.getChannelId();
	}
	public int getIndex() {
		return GameSettings.getMaxLevel();
	}
	
	public int getOffset() {
		return GameSettings.getMaxEnergy();
	}
	public String getLabel() {
		return GameSettings.getExtraInfo();
	}
	public String getTitle() {
		return GameSettings.getHint();
	}
	public String getSubtitle() {
		return GameSettings.getTitle();
	}
	public int getValue(int i) {
		return GameSettings.getItemValue(i);
	}
	public void refresh() {
		GameSettings.initConfig();
	}
	
	public String[] splitText(String s, char c, int i) {
		return GameSettings.splitText(s, c, i);
	}
	
	/**
	 * Returns GameSettings.getTotalCount, not a measured width; getHeight likewise returns
	 * getPlayerCount.
	 */
	public int getWidth() {
		return GameSettings.getTotalCount();
	}
	
	public int getHeight() {
		return GameSettings.getPlayerCount();
	}
	public Graphics getGraphics() {
		return GameSettings.getGraphics();
	}
	public Graphics getBuffer() {
		return GameSettings.getCanvasGraphics();
	}
	public void flushBuffer() {
		GameSettings.flushScreen();
	}
	public int getScore() {
		return GameSettings.getSlotCount();
	}
	public boolean isPaused() {
		return GameSettings.isPaused();
	}
	public boolean isLoaded() {
		return GameSettings.isLoggedIn();
	}
	/**
	 * Answers from GameSettings.hasItem for the given number, with no key polling here.
	 */
	public boolean isKeyDown(int i) {
		return GameSettings.hasItem(i);
	}
	public boolean isReady() {
		return GameSettings.isReady();
	}
	/**
	 * Passes the flag to GameSettings.setActive.
	 */
	public void setFullScreen(boolean flag) {
		GameSettings.setActive(flag);
	}
	public int getLevel() {
		return GameSettings.getMinVersion();
	}
	
	
	public int getLives() {
		return GameSettings.getBlockSize();
	}
	
	public int getTime() {
		return GameSettings.getDefaultIndex();
	}
	public void resetTimer() {
		GameSettings.applyPriceTable();
	}
	public int getMode() {
		return GameSettings.getOffsetA();
	}
	public int getSpeedLevel() {
		return GameSettings.getOffsetB();
	}
	public int getRemaining() {
		return GameSettings.getOffsetC();
	}
	public boolean isEnabled() {
		return GameSettings.isEnabled();
	}
	public int getMaxSize() {
		return GameSettings.getFlagA();
	}
	public int getMinSize() {
		return GameSettings.getFlagB();
	}
	public String[] splitTextSimple(String s, char c) {
		return GameSettings.splitTextSimple(s, c);
	}
	
	/**
	 * Builds a new array on each call, so callers may change it freely; the first entry is empty
	 * and the second is a fixed label.
	 */
	public String[] getDefaultOptions() {
		return (new String[] { "", "返回" });
	}
}
