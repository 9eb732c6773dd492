// Stand-in for BetterQuesting (host, not served): the quest database holds quests and their progress.
package betterquesting.api.questing;

public interface IQuest {}
