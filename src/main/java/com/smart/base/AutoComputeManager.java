/*
 * Computes the value of an auto-computed item, either by summing one column across the rows of a
 * referenced table item or by passing an expression built from other items to JSAutoCompute, and
 * reports each result through the registered ComputeCallback. The table sum and every empty result
 * are reported synchronously inside computeAutoValue. Expression results come back through a
 * callback that posts the item to the Handler, which removes it from pendingItems and then
 * notifies the listener. isIdle is true only when no expression computation is outstanding,
 * because only that path adds entries to pendingItems.
 */
package com.smart.base;

import android.os.Handler;
import android.os.Message;

import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ShenpiCustomItemContent;

import java.util.ArrayList;
import java.util.HashMap;

public class AutoComputeManager {

  public interface ComputeCallback {
    void onComputed(AutoComputeManager manager, ShenpiCustomItemContent item);
  }

  /**
   * Items whose expression result has not yet been delivered, keyed by item key, so a second
   * request for the same key replaces the earlier entry.
   */
  private HashMap<String, ShenpiCustomItemContent> pendingItems = new HashMap<>();
  private ComputeCallback listener;

  /**
   * Created with the no-argument constructor, so it binds to the Looper of the thread that builds
   * the manager, and the listener runs on that thread.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      ShenpiCustomItemContent item = (ShenpiCustomItemContent) msg.obj;
      pendingItems.remove(item.getKey());
      if (listener != null) listener.onComputed(AutoComputeManager.this, item);
    }
  };

  public void setListener(ComputeCallback listener) {
    this.listener = listener;
  }

  public boolean isIdle() {
    return pendingItems.isEmpty();
  }

  /**
   * Items without the auto-compute flag are left untouched and produce no callback.
   */
  public void computeAutoValue(final ShenpiCustomItemContent item, final ArrayList<ShenpiCustomItemContent> itemList) {
    if (!item.isAutoComputeValue()) return;

    final String logic = item.getValue_ref4logic().getLogic();
    // The suffix is the column key in the table-sum branch and the expression template in the
    // other branch.
    final String suffix = CommonUtils.getSuffixAfterThirdDot(logic);
    if (logic.contains("sum.table.items")) {
      ShenpiCustomItemContent tableItem = findItemByKey(item.getValue_ref4logic().getItem_key(), itemList);
      if (tableItem == null) return;
      if ((tableItem.getValue().getTable() == null) || tableItem.getValue().getTable().isEmpty()) {
        item.getValue().setValue("");
        item.getValue().setValue_name("");
        if (listener != null) {
          listener.onComputed(this, item);
        }
        return;
      }
      double calculate = 0;
      // Rows lacking the column are skipped, so rows of 1.5 and 2 plus one row without the column
      // give a calculate of 3.5, stored as "3.5".
      for (ExcelAppModuleContent.ExcelAppApproverItem oneRow : tableItem.getValue().getTable()) {
        ShenpiCustomItemContent destItem = findItemByKey(suffix, oneRow.getExcel_content_list());
        if (destItem == null) continue;

        // A single row with an empty value in the column abandons the whole sum and shows "参见明细"
        // instead of a partial total.
        if (destItem.getValue().getValue().equals("")) {
          item.getValue().setValue("");
          item.getValue().setValue_name("参见明细");
          if (listener != null) {
            listener.onComputed(this, item);
          }
          return;
        } else {
          calculate += CommonUtils.parseDoubleOrDefault(destItem.getValue().getValue(), 0.0);
        }
      }

      item.getValue().setValue("" + calculate);
      item.getValue().setValue_name(CommonUtils.formatDecimal("" + calculate, 2));
      if (listener != null) {
        listener.onComputed(this, item);
      }
    } else {
      String newSuffix = CommonUtils.replaceApprovalKeys(suffix, itemList);
      // An empty substituted expression clears the item rather than sending nothing to the JS
      // engine.
      if (newSuffix.equals("")) {
        item.getValue().setValue("");
        item.getValue().setValue_name("");
        if (listener != null) {
          listener.onComputed(this, item);
        }
      } else {
        // Registered before compute is called, so isIdle already returns false while the result is
        // pending.
        pendingItems.put(item.getKey(), item);
        JSAutoCompute.getInstance().compute(newSuffix, item, new JSAutoCompute.ResultCallback() {
          @Override
          public void onResult2(String result, Object tag) {
            // Uses the tag handed to compute, which is the same item instance, and formats it
            // before posting.
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) tag;
            item.getValue().setValue(result);
            item.getValue().setValue_name(CommonUtils.formatDecimal(result, 2));
            Message message = handler.obtainMessage();
            message.obj = item;
            handler.sendMessage(message);
          }
        });
      }
    }
  }

  /**
   * Linear search returning the first item whose key matches; a null list or no match gives null.
   */
  private ShenpiCustomItemContent findItemByKey(String key, ArrayList<ShenpiCustomItemContent> itemList) {
    if (itemList != null) {
      for (ShenpiCustomItemContent item : itemList) {
        if (item.getKey().equals(key)) return item;
      }
    }
    return null;
  }

}
