/*
 * Callbacks that a run calls as it goes: general events, the start and end of each method by class
 * and method name, template models and combination results.
 */
package com.zalviren.cover.api;

import com.zalviren.cover.combination.CombinationResult;
import com.zalviren.cover.events.Event;

/**
 * Told of the progress of a run.
 */
public interface Listener {
  void onEvent(Event event);

  void onMethodStart(String className, String methodName);

  void onMethodEnd(String className, String methodName);

  void onTemplateModel(TemplateModel templateModel);

  void onCombinationResult(CombinationResult result);
}
