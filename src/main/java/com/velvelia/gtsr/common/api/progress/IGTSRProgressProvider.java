package com.velvelia.gtsr.common.api.progress;

import java.util.List;

/**
 * 查询接口：描述一组进度项。
 */
public interface IGTSRProgressProvider {
    /**
     * 列出此容器中的所有进度项。
     *
     * @return GTSRProgressEntry 列表
     */
    List<GTSRProgressEntry> getProgressEntries();

    /**
     * 检查指定 ID 的进度项是否存在。
     *
     * @param entryId 进度项 ID
     */
    boolean hasEntry(String entryId);

    /**
     * 获取指定进度项的数值。
     *
     * @param entryId 进度项 ID
     * @return 数值
     */
    double getEntryValue(String entryId);

    /** 返回用于展示的名称键。 */
    String getDisplayKey(String entryId);
}
