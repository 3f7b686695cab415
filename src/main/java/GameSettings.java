/*
 * Static configuration and platform glue for a purchase screen: constant getters, thin forwarders
 * to Input, GameLoop and the current BillingScreen, and setup of the promotion table.
 * applyPriceTable copies entries of MainCanvas.currentScene2.values into GameUtil fields.
 * registerPromotions builds its prompt text from GameUtil.maxX, sampleCount and sampleStep, so
 * those texts show whatever applyPriceTable last stored. initConfig first resets the two
 * multipliers and then registers the promotions, so each promo receives expMultiplier as 1.
 */
import javax.microedition.lcdui.Graphics;

// Payment item configuration and platform helpers
public class GameSettings {
	
	// Current experience multiplier
	public static int expMultiplier = 1;
	
	// Double experience multiplier
	public static int doubleExpMultiplier = 2;
	
	// Per-item values
	static int[] itemCounts = {1, 2, 1, 1, 1, 1, 4, 1, 3, 3, 1, 1, 1, 1};
	/**
	 * Both tables hold 14 entries, the same count as the distinct promo ids 0 to 13 that
	 * registerPromotions adds.
	 */
	static int[] itemIndexes = {0, 6, 3, 4, 4, 4, 1, 2, 13, 15, 0, 0, 0, 0};
	
	// Get the record store identifier
	static String getRecordStoreName()
	{
		return "p54_record_SMS_RS";
	}
	
	static int getDefaultIndex() {
		return 0;
	}
	
	static String getHint()
	{
		return "";
	}
	
	static String[] getButtonLabels()
	{
		return new String[]{"点播", "取消"};
	}
	
	static int getTotalCount()
	{
		// The value comes from Input.getWidth, not from a stored count.
		return Input.getWidth();
	}
	
	static Graphics getGraphics()
	{
		return Input.getCanvas().getGraphics();
	}
	
	static int getChannelId()
	{
		return 54;
	}
	
	static int getOffsetA() {
		return 0;
	}
	
	static int getOffsetB() {
		return 0;
	}
	
	static int getOffsetC() {
		return 0;
	}
	
	static int getPlayerCount()
	{
		// The value comes from Input.getHeight.
		return Input.getHeight();
	}
	
	static int getMaxEnergy()
	{
		return 100;
	}

	static int getMaxLevel()
	{
		return 14;
	}
	
	static int getMinVersion()
	{
		return 1;
	}
	
	static String getTitle()
	{
		return GameUtil.channelId;
	}
	
	static int getBlockSize() {
		return 16;
	}
	
	public static int getFlagA() {
		return 0;
	}
	
	public static int getFlagB() {
		return 0;
	}
	
	static Graphics getCanvasGraphics()
	{
		// Each call starts a frame through GameLoop.beginFrame; flushScreen calls
		// GameLoop.endFrame.
		return GameLoop.beginFrame().getGraphics();
	}
	
	static boolean isPaused()
	{
		return Input.isPaused();
	}
	
	static void flushScreen()
	{
		GameLoop.endFrame();
	}
	
	static int getItemValue(int idx)
	{
		// Indexes the levels array of the current billing scene directly, so an idx outside its
		// length throws ArrayIndexOutOfBoundsException.
		return MainCanvas.currentScene2.levels[idx];
	}
	
	static boolean isLoggedIn()
	{
		return Input.isLoggedIn();
	}
	
	static void setActive(boolean action)
	{
		Input.setActive(action);
	}
	
	static boolean isReady()
	{
		return Input.isReady();
	}
	
	static boolean isEnabled()
	{
		return Input.isEnabled();
	}
	
	static String getExtraInfo()
	{
		return "";
	}
	
	static int getSlotCount()
	{
		return Input.getCanvas().getScreen().getSlotCount();
	}
	
	static boolean hasItem(int idx)
	{
		return Input.isPressed(idx);
	}
	
	// Reset the defaults and register the promotions
	static void initConfig()
	{
		// Reset bonus values
		resetDefaults();
		
		// Initialize the table
		registerPromotions();
	}
	
	/**
	 * Runs before registerPromotions in initConfig, so every promo is registered with
	 * expMultiplier equal to 1.
	 */
	private static void resetDefaults() {
		expMultiplier = 1;
		doubleExpMultiplier = 2;
	}
	
	static void applyPriceTable()
	{
		// Each field is derived from one slot of the scene's values array, which needs at least 13
		// entries (slots 0 to 12). Example: values[1]=2 gives maxX 2*5000+10000=20000, values[2]=0
		// gives sampleCount 3, values[9]=1 gives sampleStep 6, and any positive values[8] makes
		// startIndex 2, otherwise 1.
		GameUtil.maxX = MainCanvas.currentScene2.values[1] * 5000 + 10000;
		GameUtil.sampleCount = MainCanvas.currentScene2.values[2] + 3;
		GameUtil.sampleStep = MainCanvas.currentScene2.values[9] * 2 + 4;
		GameUtil.startIndex = (MainCanvas.currentScene2.values[8] > 0 ? 2 : 1);
		GameUtil.score = MainCanvas.currentScene2.values[6];
		GameUtil.lives = MainCanvas.currentScene2.values[3];
		GameUtil.level = MainCanvas.currentScene2.values[0];
		GameUtil.combo = MainCanvas.currentScene2.values[4];
		GameUtil.timer = MainCanvas.currentScene2.values[10];
		GameUtil.pauseCount = MainCanvas.currentScene2.values[11];
		GameUtil.coinCount = MainCanvas.currentScene2.values[12];
		GameUtil.bonus = MainCanvas.currentScene2.values[5];
	}
	
	private static void registerPromotions() {
		BillingScreen table = MainCanvas.currentScene2;
		// Each call reads expMultiplier at this moment, and the promo texts are strings built now,
		// so later changes to the multiplier or to GameUtil values do not alter entries already
		// registered.
		table.addPromo(8, 10, new String[]{"开启双倍经验。当前为1倍经验。"}, new String[]{"获取双倍经验成功|该功能已储存"}, 1, 2, expMultiplier, "当前经验为双倍|已经达到上限|不能重复购买");
		// The amount shown is GameUtil.maxX at registration time, for example 20000 when values[1]
		// was 2.
		table.addPromo(1, 11, new String[]{"Mua tiền siêu bất ngờ! 5000 lần đầu tiên thanh toán mua ngay lập tức! Thứ hai mua ngay lập tức truy cập đến 10.000 vàng! Ngay lập tức truy cập đến việc mua thứ ba là 15.000 vàng! Vì vậy! Việc mua sẽ được" +GameUtil.maxX +"金钱。"}, new String[]{"您获得了" + GameUtil.maxX + "金|请您注意即时存档"}, 0, 2, expMultiplier, "");
		table.addPromo(7, 12, new String[]{"复活主角，生命、怒气全满，并额外获赠复活石2块。"}, new String[]{"您已复活"}, 0, 2, expMultiplier, "");
		table.addPromo(3, 32, new String[]{"是否购买神器（虎威雁翎枪，+400攻）？神器在手，势如破竹！"}, new String[]{"Có được tạo tác | Xin lưu ý các kho lưu trữ ngay lập tức"}, 0, 2, expMultiplier, "已获得神兵|无需重复购买");
		table.addPromo(0, 32, new String[]{"是否购买神器？神器在手，势如破竹！"}, new String[]{"Có được tạo tác | Xin lưu ý các kho lưu trữ ngay lập tức"}, 0, 2, expMultiplier, "已获得神兵|无需重复购买");
		table.addPromo(4, 32, new String[]{"是否购买神器（虎头湛金枪，+1200攻）？神器在手，势如破竹！"}, new String[]{"Có được tạo tác | Xin lưu ý các kho lưu trữ ngay lập tức"}, 0, 2, expMultiplier, "已获得神兵|无需重复购买");
		table.addPromo(10, 32, new String[]{"是否购买神器？神器在手，势如破竹！"}, new String[]{"Có được tạo tác | Xin lưu ý các kho lưu trữ ngay lập tức"}, 0, 2, expMultiplier, "已获得神兵|无需重复购买");
		table.addPromo(11, 32, new String[]{"是否购买神器？神器在手，势如破竹！"}, new String[]{"Có được tạo tác | Xin lưu ý các kho lưu trữ ngay lập tức"}, 0, 2, expMultiplier, "已获得神兵|无需重复购买");
		table.addPromo(12, 32, new String[]{"是否购买神器？神器在手，势如破竹！"}, new String[]{"Có được tạo tác | Xin lưu ý các kho lưu trữ ngay lập tức"}, 0, 2, expMultiplier, "已获得神兵|无需重复购买");
		table.addPromo(5, 32, new String[]{"是否购买神器（碧落霸王枪，+7000攻）？神器在手，势如破竹！"}, new String[]{"Có được tạo tác | Xin lưu ý các kho lưu trữ ngay lập tức"}, 0, 2, expMultiplier, "已获得神兵|无需重复购买");

		table.addPromo(6, 28, new String[]{"热血三国！暴爽连击！霸气技能！英雄美女！开通以上内容"}, new String[]{"已开启"}, 1, 4, expMultiplier, "");
		table.addPromo(13, 31, new String[]{"获得5个技能点，快速升级技能爽快杀敌！"}, new String[]{"已获得5个技能点|请您注意即时存档"}, 0, 2, expMultiplier, "");

		// Both the prompt and the result text embed GameUtil.sampleCount, and the next promo
		// embeds sampleStep, as set by applyPriceTable.
		table.addPromo(2, 43, new String[]{"天下武功！唯快不破！购买怒气石可使用无影斩技能秒杀全屏怪物，第一次购买赠送3块，第二次购买赠送4块，第三次购买赠送5块，以此类推。本次购买将获得" + GameUtil.sampleCount + "块。"}, new String[]{"获得" + GameUtil.sampleCount + "个怒气石|请您注意即时存档"}, 0, 2, expMultiplier, "");
		table.addPromo(9, 35, new String[]{"惊喜升级。第一次购买，角色立即升4级！第二次购买角色立刻升6级！第三次购买，角色就能升8级，以此类推！本次购买将立即升" + GameUtil.sampleStep + "级！"}, new String[]{"已升级|请到状态菜单中查看|请您注意即时存档"}, 0, 2, expMultiplier, "");
	}
	
	// Split the text
	static String[] splitText(String args, char c, int charWidth)
	{
		return GeometryUtil.split(args, c, charWidth);
	}

	public static String[] splitTextSimple(String args, char c) {
		// Same split with the fixed extra arguments 0 and false.
		return GeometryUtil.splitTextFull(args, c, 0, false);
	}
}
