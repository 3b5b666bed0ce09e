/*
 * Wraps one parsed step and fetches process data only when it is asked for. Text, lines,
 * multi-line text and table cells are read straight from the wrapped step. Matching
 * implementations and the implementation template are requested through the owning
 * ScriptHelperInstance on first use and then cached.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.FeatureModelException;
import com.cyvafen.squish.gherkin.Step;
import com.cyvafen.squish.gherkin.StepImplementationTemplate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class ScriptHelperStep implements Step {

	ScriptHelperInstance helperInstance;
	File file;
	com.cyvafen.squish.ScriptHelper.Step step;
	/**
	 * null means the lookup has not finished yet. locationLookupExceptions is set instead when the
	 * scripts reported errors, and at most one of the two is ever set.
	 */
	List<ScriptHelperStepImplementationLocation> locations = null;
	String locationLookupExceptions = null;
	StepImplementationTemplate template = null;
	/**
	 * Created by the first lookup and kept afterwards. After a timeout, the next call waits again
	 * on the same pending request instead of sending a new one.
	 */
	com.cyvafen.squish.internal.gherkin.SyncHelper<ScriptHelper.StepMatchInfo> locationSyncHelper;

	ScriptHelperStep(ScriptHelperInstance helper, File file, com.cyvafen.squish.ScriptHelper.Step step) throws IOException {
		this.helperInstance = helper;
		this.file = file;
		this.step = step;
	}

	@Override
	public int getEndLine() {
		return this.step.last;
	}

	@Override
	public int getStartLine() {
		return this.step.line;
	}

	@Override
	public String getText() {
		return this.step.text;
	}

	@Override
	public List<? extends StepImplementationLocation> getMatchingImplementations() throws FeatureModelException {
		updateLocation();

		// A cached script error is rethrown on every call and never retried.
		if (locationLookupExceptions != null) {
			throw new FeatureModelException("Errors occurred while running scripts for finding implementations: " + locationLookupExceptions);
		}

		return locations;
	}

	@Override
	public StepImplementationTemplate getImplementationTemplate() throws FeatureModelException {
		updateTemplate();
		return this.template;
	}

	@Override
	public List<String> getMultiLineText() {
		// A missing multi-line argument yields a fresh empty list rather than null.
		if (step.multi_line == null) {
			return new ArrayList<String>();
		} else {
			return this.step.multi_line;
		}
	}

	@Override
	public List<List<String>> getTableArguments() {
		if (step.table_arguments == null) {
			return new ArrayList<List<String>>();
		}

		// Copies only the cell texts, row by row. For example, rows [a,b] and [c,d] give
		// [["a","b"],["c","d"]].
		ArrayList<List<String>> table = new ArrayList<List<String>>();

		for (ArrayList<com.cyvafen.squish.ScriptHelper.TableCell> rowArgs : step.table_arguments) {
			ArrayList<String> row = new ArrayList<String>();
			table.add(row);
			for (com.cyvafen.squish.ScriptHelper.TableCell cellArgs : rowArgs) {
				row.add(cellArgs.text);
			}
		}

		return table;
	}

	private void initiateLocationCall() throws IOException {
		StringBuffer errorMsg = new StringBuffer();
		errorMsg.append("Failed to find step implementations for ");
		errorMsg.append(step.text);
		errorMsg.append(" in ");
		errorMsg.append(ScriptHelperInstance.SCRIPTHELPER_TIMEOUT_MS);
		locationSyncHelper = new com.cyvafen.squish.internal.gherkin.SyncHelper<ScriptHelper.StepMatchInfo>(errorMsg.toString());

		helperInstance.helper.stepImplementationsMatching(step, new ScriptHelper.MatchingStepsListener() {

			@Override
			public void matchingStepsFound(ScriptHelper.StepMatchInfo match) {
				locationSyncHelper.put(match);
			}

			@Override
			public void matchingStepsError(String err) {
				locationSyncHelper.error(err);
			}

		});
	}

	private void updateLocation() throws FeatureModelException {

		// Returns at once when either outcome is already cached, so the process is asked at most
		// once per step.
		if (this.locationLookupExceptions != null || this.locations != null) {
			return;
		}

		if (locationSyncHelper == null) {
			try {
				initiateLocationCall();
			} catch (IOException ioe) {
				throw new FeatureModelException("Cannot fetch step implementation from scripthelper, communication error",
						ioe);
			}
		}

		try {
			ScriptHelper.StepMatchInfo info = locationSyncHelper.get(ScriptHelperInstance.SCRIPTHELPER_TIMEOUT_MS);
			// When any script exceptions are reported, the matchings are ignored and only the
			// bundled exception text is kept.
			if (info.exceptions != null && info.exceptions.size() > 0) {
				locationLookupExceptions = bundleExceptions(info.exceptions);
			} else {
				locations = new ArrayList<ScriptHelperStepImplementationLocation>();
				for (ScriptHelper.Location location : info.matchings) {
					locations.add(new ScriptHelperStepImplementationLocation(location));
				}
			}
		} catch (ScriptHelperError err) {
			throw new FeatureModelException("Looking up step implementation failed for: " + step.text, err);
		} catch (TimeoutException te) {
			throw new FeatureModelException("Timeout fetching data for feature file: " + this.file.getAbsolutePath(),
					te);
		}
	}

	private static String bundleExceptions(List<ScriptHelper.EvalException> exceptions) {
		StringBuffer buf = new StringBuffer();
		for (ScriptHelper.EvalException ex : exceptions) {
			buf.append(ex.location.source + ":" + ex.location.line + ": " + ex.message + "\n");
		}

		return buf.toString();
	}

	/**
	 * Only a successful result is cached, so a timeout or IOException leaves template null and the
	 * next call asks again.
	 */
	private void updateTemplate() throws FeatureModelException {
		if (this.template != null) {
			return;
		}

		try {
			template = this.helperInstance.getStepTemplate(this.step);
		} catch (TimeoutException te) {
			throw new FeatureModelException("Timeout fetching data for feature file: " + this.file, te);
		} catch (IOException ioe) {
			throw new FeatureModelException("Failed to fetch data for feature file: " + this.file, ioe);
		}
	}

}
