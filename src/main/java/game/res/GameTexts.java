/*
 * Holds fixed Chinese interface strings: help tips and pause-menu and main-menu entries as public
 * arrays, plus private music-toggle and yes/no labels.
 */
package game.res;

public final class GameTexts {
	public static final String[] helpTexts = {
	"长按*键收集魂魄",
			"#键可切换武器",
			"下蹲时,双击4、6键可进行滑铲",
			"连续攻击，可触发技能攻击",
			"地面怪物可触发“傲剑天雷”技能",
			"空中怪物可触发“无影神鞭”技能",
	};
	public static final String[] pauseMenu = { "继续游戏", "帮助", "设置", "返回主菜单" };
	public static final String[] mainMenu = { "新游戏", "读取游戏", "更多游戏", "设置",
			"帮助", "关于", "退出" };
	private static final String[] musicOptions = { "音乐开", "音乐关" };
	private static final String[] yesNos = { "是", "否" };
}
