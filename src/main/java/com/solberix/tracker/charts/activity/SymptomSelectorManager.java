package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.TranslationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The symptom toggles beside the symptoms chart: a check box per symptom in the colour of its
 * series. Checking one shows its series on the chart, unchecking hides it. At first the symptoms
 * most noted in the current cycle are checked.
 */
public class SymptomSelectorManager
{
	private static final int[] COLORS = {0xFFE0245E, 0xFF3A7BD5, 0xFF2E9E44, 0xFFFF7F00, 0xFF8E44AD, 0xFF00A6A6, 0xFF7F5F00, 0xFF555555};

	private final Context context;
	private final ScrollView symptomsView;
	private final LinearLayout checkBoxList;
	private final ArrayList<String> selectedSymptomIds;

	public SymptomSelectorManager(Context context)
	{
		this.context = context;
		checkBoxList = new LinearLayout(context);
		checkBoxList.setOrientation(LinearLayout.VERTICAL);
		symptomsView = new ScrollView(context);
		symptomsView.addView(checkBoxList);
		selectedSymptomIds = Symptoms.getMostUsedSymptomIds(Ptnotes2.getSymptomsNotesForTheCurrentCycle(), 3);
		refresh();
	}

	public View getSymptomsView()
	{
		return symptomsView;
	}

	public ArrayList<String> getSelectedSymptomIds()
	{
		return selectedSymptomIds;
	}

	/**
	 * Names of the symptoms noted as heavy in the past 30 days, "" if none.
	 */
	public String getSevereSymptomsForPast30Days()
	{
		int today = CommonUtils.getTodayYyyyMmDd();
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (Ptnotes2 note : Ptnotes2.getPtnotes2Between(CalendarViewUtils.addDays(today, -30), today))
		{
			for (String entry : note.getSymptoms().split(","))
			{
				String[] idAndAmount = entry.split(":");
				if (idAndAmount.length == 2 && idAndAmount[1].trim().equals("2") && !Symptoms.isFlow(idAndAmount[0].trim()))
					names.add(TranslationHelper.getTranslation(Symptoms.getSymptomNameById(idAndAmount[0].trim()), context));
			}
		}
		return TextUtils.join(", ", names);
	}

	/**
	 * Symptom id to the colour of its series.
	 */
	public JSONObject getAllSymptomsColorJSON()
	{
		JSONObject colors = new JSONObject();
		JSONArray symptoms = Symptoms.getAllSymptomsJSONArrayOrderByIDAsc();
		try
		{
			for (int i = 0; i < symptoms.length(); i++)
				colors.put(symptoms.getJSONObject(i).getString("id"), COLORS[i % COLORS.length]);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return colors;
	}

	/**
	 * Lists the symptoms again (the data may have changed), keeping the selection.
	 */
	public void refresh()
	{
		checkBoxList.removeAllViews();
		JSONArray symptoms = Symptoms.getAllSymptomsJSONArrayOrderByIDAsc();
		for (int i = 0; i < symptoms.length(); i++)
		{
			JSONObject symptom = symptoms.optJSONObject(i);
			final String id = symptom.optString("id");
			CheckBox checkBox = new CheckBox(context);
			checkBox.setText(TranslationHelper.getTranslation(symptom.optString("name"), context));
			checkBox.setTextColor(COLORS[i % COLORS.length]);
			checkBox.setChecked(selectedSymptomIds.contains(id));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					if (isChecked)
						selectedSymptomIds.add(id);
					else
						selectedSymptomIds.remove(id);
					ChartDataManager.getInstance().updateSymptomChart(id, isChecked);
				}
			});
			checkBoxList.addView(checkBox);
		}
	}

	/**
	 * Takes the toggles off the screen.
	 */
	public void finish()
	{
		if (symptomsView.getParent() != null)
			((ViewGroup) symptomsView.getParent()).removeView(symptomsView);
	}
}
