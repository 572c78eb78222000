/*
 * Edits the note of one day. onCreate loads the note, or a new one for that date, into working
 * copies: sets of mood and pill ids, a symptom→amount map, a FertilityData and a lifestyle JSON
 * object. Check boxes, symptom buttons and lifestyle buttons change only these copies. The pills
 * and fertility screens, and the number input for lifestyle values, return their results through
 * onActivityResult. saveClick writes every copy back into the note, inserts or updates it, and
 * adds or removes the day's ovulation period to match the fertility choice.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.FertilityData;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.TranslationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The note of one day (extras "yyyymmdd", and "inperiod": flow outside a period is spotting):
 * flow, moods, symptoms with their amounts, weight, temperature, pills, intimacy, the fertility
 * observations, lifestyle values and a remark. Nothing is stored before Save.
 */
public class ActivityAddNote extends SuperActivity
{
	/**
	 * Request codes that onActivityResult dispatches on; they must differ from
	 * ActivityCommonNumberInput's lifestyle codes.
	 */
	private static final int PILLS_REQUEST = 3100;
	private static final int FERTILITY_REQUEST = 3200;

	// Lifestyle values: their key in the note's lifestyle JSON and label; sleep is entered in hours
	private static final String[] LIFESTYLE_KEYS = {"steps", "sleep_secs", "calories_consumed", "water_fl_oz"};
	/**
	 * Parallel to LIFESTYLE_KEYS by index.
	 */
	private static final int[] LIFESTYLE_LABELS = {R.string.steps_text, R.string.sleep_text, R.string.nutrition_text, R.string.water_text};
	/**
	 * Index of "sleep_secs": stored in seconds, shown and entered in hours.
	 */
	private static final int SLEEP = 1;

	/**
	 * Taken from the "yyyymmdd" extra; it is 0 when the extra is missing.
	 */
	private int yyyymmdd;
	private Ptnotes2 note;
	/**
	 * Decides whether saveClick inserts or updates the note.
	 */
	private boolean isNewNote;
	/**
	 * Tree sets keep ids unique and ascending, so the saved comma lists are sorted.
	 */
	private final TreeSet<Integer> moodIds = new TreeSet<Integer>();
	private final TreeSet<Integer> pillIds = new TreeSet<Integer>();
	// symptom id (flow included) -> amount: 0 light, 1 medium, 2 heavy
	private final TreeMap<Integer, Integer> symptomAmounts = new TreeMap<Integer, Integer>();
	/**
	 * Sent to the fertility screen and replaced by its result; saveClick copies it into the note.
	 */
	private FertilityData fertilityData;
	/**
	 * Parsed from the note's lifestyle string and rewritten into it on save.
	 */
	private JSONObject lifestyle;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_note);

		yyyymmdd = getIntent().getIntExtra("yyyymmdd", 0);
		// Null when no note exists for the day; a fresh note is then created below.
		note = Ptnotes2.getNotesForDay(yyyymmdd);
		isNewNote = (note == null);

		if (isNewNote)
		{
			note = new Ptnotes2();
			note.setYyyymmdd(yyyymmdd);
		}

		readIds(note.getMoods(), moodIds);
		readIds(note.getPills(), pillIds);

		// The stored format is "id:amount,id:amount". Entries without exactly one colon, such as
		// the single empty entry of an empty string, are skipped.
		for (String entry : note.getSymptoms().split(","))
		{
			String[] idAndAmount = entry.split(":");

			if (idAndAmount.length == 2)
				symptomAmounts.put(Integer.valueOf(idAndAmount[0].trim()), Integer.valueOf(idAndAmount[1].trim()));
		}

		fertilityData = new FertilityData();
		fertilityData.setCervicalMucus(note.getCm());
		fertilityData.setCervicalPosition(note.getCoPosition());
		fertilityData.setCervicalTexture(note.getCoTexture());
		fertilityData.setCervicalOpening(note.getCoOpening());
		// The ovulated-today flag comes from an existing period of type 4 on this day, not from
		// the note itself.
		fertilityData.setOvulatedToday(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(yyyymmdd, 4));

		try
		{
			// An empty lifestyle string is treated as "{}". Malformed JSON falls back to an empty
			// object, which saveClick then stores as "" unless new values are entered.
			lifestyle = new JSONObject(note.getLifestyle().length() > 0 ? note.getLifestyle() : "{}");
		}
		catch (JSONException e)
		{
			lifestyle = new JSONObject();
		}

		((TextView) findViewById(R.id.textview_add_note_title)).setText(CalendarViewUtils.getDateStringWithDay(yyyymmdd, true));
		addMoods();
		addSymptoms(getIntent().getBooleanExtra("inperiod", false));
		updateLifestyleButtons();

		// Zero means unset, so the field stays empty instead of showing 0.
		if (note.getWeight() > 0)
			((EditText) findViewById(R.id.edittext_add_note_weight)).setText(String.valueOf(note.getWeight()));
		if (note.getTemp() > 0)
			((EditText) findViewById(R.id.edittext_add_note_temperature)).setText(String.valueOf(note.getTemp()));
		((CheckBox) findViewById(R.id.checkbox_add_note_intimate)).setChecked(note.getIntimate() == 1);
		((EditText) findViewById(R.id.edittext_add_note_remark)).setText(note.getRemark());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
		// Runs on every resume, including the first right after onCreate, so the pill boxes exist
		// before they can be used.
		addPills();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_add_note_titlebar);
		setBackgroundById(R.id.button_add_note_back);
		setBackgroundById(R.id.button_add_note_save);
	}

	/**
	 * Blank entries are skipped, so an empty string adds nothing; a non-numeric id throws
	 * NumberFormatException.
	 */
	private static void readIds(String ids, TreeSet<Integer> into)
	{
		for (String id : ids.split(","))
			if (id.trim().length() > 0)
				into.add(Integer.valueOf(id.trim()));
	}

	/**
	 * The box is checked before the listener is attached, so showing the stored state does not
	 * fire the listener; after that, each toggle adds or removes the id in the shared set.
	 */
	private CheckBox addCheckBox(int layoutId, String text, final int id, final TreeSet<Integer> ids)
	{
		CheckBox checkBox = new CheckBox(this);
		checkBox.setText(text);
		checkBox.setTag(id);
		checkBox.setChecked(ids.contains(id));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					ids.add(id);
				else
					ids.remove(id);
			}
		});
		((LinearLayout) findViewById(layoutId)).addView(checkBox);

		return (checkBox);
	}

	private void addMoods()
	{
		JSONArray moods = Moods.getAllMoodsInJSONArrayOrderByIDAsc();

		for (int i = 0; i < moods.length(); i++)
		{
			JSONObject mood = moods.optJSONObject(i);
			addCheckBox(R.id.layout_add_note_moods, TranslationHelper.getTranslation(mood.optString("name"), this), mood.optInt("id"), moodIds);
		}
	}

	// Visible pills, rebuilt on return from the pills screen; hidden pills of the note stay in it.
	private void addPills()
	{
		((LinearLayout) findViewById(R.id.layout_add_note_pills)).removeAllViews();

		for (Pill pill : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPills())
			if (pill.getHidden() == 0)
				addCheckBox(R.id.layout_add_note_pills, pill.name, pill.getId(), pillIds);
	}

	// A button per symptom, flow first; each tap steps its amount: none, light, medium, heavy.
	private void addSymptoms(boolean inPeriod)
	{
		JSONArray symptoms = Symptoms.getAllSymptomsJSONArrayOrderByIDAsc();

		for (int i = 0; i < symptoms.length(); i++)
		{
			JSONObject symptom = symptoms.optJSONObject(i);
			final int id = symptom.optInt("id");
			String name = symptom.optString("name");
			// The name is compared before translation and ignoring case; flow outside a period is
			// labelled as spotting.
			final String label = (name.equalsIgnoreCase("flow") && !inPeriod) ? getString(R.string.activity_symptoms_spotting) : TranslationHelper.getTranslation(name, this);
			final Button button = new Button(this);
			button.setTag(id);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Example: no entry → 0 (light) → 1 → 2 (heavy) → removed, which shows the
					// plain label again.
					Integer amount = symptomAmounts.get(id);

					if (amount == null)
						symptomAmounts.put(id, 0);
					else if (amount < 2)
						symptomAmounts.put(id, amount + 1);
					else
						symptomAmounts.remove(id);

					showSymptomAmount(button, label);
				}
			});
			showSymptomAmount(button, label);
			((LinearLayout) findViewById(R.id.layout_add_note_symptoms)).addView(button);
		}
	}

	private void showSymptomAmount(Button button, String label)
	{
		// The tag holds the symptom id; stored amounts must be 0 to 2 to index the amounts array.
		Integer amount = symptomAmounts.get((Integer) button.getTag());
		int[] amounts = {R.string.light, R.string.medium, R.string.heavy};

		button.setText(amount == null ? label : label + " (" + getString(amounts[amount]) + ")");
	}

	private void updateLifestyleButtons()
	{
		LinearLayout layout = findViewById(R.id.layout_add_note_lifestyle);
		layout.removeAllViews();

		for (int i = 0; i < LIFESTYLE_KEYS.length; i++)
		{
			// A missing key counts as 0.
			double value = lifestyle.optDouble(LIFESTYLE_KEYS[i], 0);
			Button button = new Button(this);
			button.setTag(i);
			// Example: 27000 seconds of sleep show as 7.5; other values are cut to whole numbers.
			button.setText(getString(LIFESTYLE_LABELS[i]) + ": " + (i == SLEEP ? String.valueOf((float) (value / 3600)) : String.valueOf((long) value)));
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					lifestyleClick((Integer) v.getTag());
				}
			});
			layout.addView(button);
		}
	}

	/**
	 * Passes the key through the intent so onActivityResult knows which value to update. The float
	 * request code is used only for sleep, which onActivityResult converts back from hours.
	 */
	private void lifestyleClick(int index)
	{
		boolean isSleep = (index == SLEEP);
		double value = lifestyle.optDouble(LIFESTYLE_KEYS[index], 0);
		Intent intent = new Intent(this, ActivityCommonNumberInput.class);
		intent.putExtra("title", getString(LIFESTYLE_LABELS[index]));
		intent.putExtra("input_label", getString(LIFESTYLE_LABELS[index]));
		intent.putExtra("input_value_number_decimal", isSleep);
		if (isSleep)
			intent.putExtra("input_value", (float) (value / 3600));
		else
			intent.putExtra("input_value", (int) value);
		intent.putExtra("lifestyle_key", LIFESTYLE_KEYS[index]);

		startActivityForResult(intent, isSleep ? ActivityCommonNumberInput.LIFESTYLE_INPUT_FLOAT : ActivityCommonNumberInput.LIFESTYLE_INPUT_INT);
	}

	public void pillsClick(View v)
	{
		startActivityForResult(new Intent(this, ActivityOthersPills.class), PILLS_REQUEST);
	}

	public void fertilityClick(View v)
	{
		Intent intent = new Intent(this, ActivityOthersFertility.class);
		// FertilityData goes through the intent as a Serializable, so the result arrives as a
		// separate object.
		intent.putExtra("fertility_data", fertilityData);
		startActivityForResult(intent, FERTILITY_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled screen, or one with no result data, leaves every working copy unchanged.
		if (resultCode != RESULT_OK || data == null)
			return;

		if (requestCode == FERTILITY_REQUEST)
		{
			// The returned object replaces the current one.
			fertilityData = (FertilityData) data.getSerializableExtra("fertility_data");
		}
		else if (requestCode == ActivityCommonNumberInput.LIFESTYLE_INPUT_INT || requestCode == ActivityCommonNumberInput.LIFESTYLE_INPUT_FLOAT)
		{
			String key = data.getStringExtra("lifestyle_key");
			// Hours are converted back to seconds: 7.5 → 27000. Integer values are used as
			// entered.
			double value = (requestCode == ActivityCommonNumberInput.LIFESTYLE_INPUT_FLOAT) ? data.getFloatExtra("input_value", 0) * 3600.0 : data.getIntExtra("input_value", 0);

			try
			{
				// A zero or negative value removes the key. Values are stored as long, so any
				// fraction of a second is dropped.
				if (value > 0)
					lifestyle.put(key, (long) value);
				else
					lifestyle.remove(key);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// Rebuilt so the buttons show the new value.
			updateLifestyleButtons();
		}
	}

	private float getNumber(int editTextId)
	{
		try
		{
			// A comma is accepted as the decimal separator ("36,6" → 36.6). Empty or invalid text
			// gives 0, which onCreate treats as unset.
			return (Float.parseFloat(((EditText) findViewById(editTextId)).getText().toString().replace(',', '.')));
		}
		catch (NumberFormatException e)
		{
			return (0);
		}
	}

	public void saveClick(View v)
	{
		NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
		StringBuilder symptoms = new StringBuilder();

		// Written in ascending id order in the same "id:amount" form onCreate parses; for example
		// {3→1, 7→0} becomes "3:1,7:0".
		for (Map.Entry<Integer, Integer> entry : symptomAmounts.entrySet())
			symptoms.append(symptoms.length() > 0 ? "," : "").append(entry.getKey()).append(":").append(entry.getValue());

		note.setRemark(((EditText) findViewById(R.id.edittext_add_note_remark)).getText().toString().trim());
		note.setMoods(TextUtils.join(",", moodIds));
		note.setSymptoms(symptoms.toString());
		note.setPills(TextUtils.join(",", pillIds));
		note.setWeight(getNumber(R.id.edittext_add_note_weight));
		note.setTemp(getNumber(R.id.edittext_add_note_temperature));
		note.setIntimate(((CheckBox) findViewById(R.id.checkbox_add_note_intimate)).isChecked() ? 1 : 0);
		note.setFertilityData(fertilityData);
		// An empty object is stored as "" rather than "{}", matching how onCreate reads an empty
		// lifestyle.
		note.setLifestyle(lifestyle.length() > 0 ? lifestyle.toString() : "");

		if (isNewNote)
			db.insertNote(note);
		else
			db.updateNote(note);

		// "Ovulated today" is the day's manual ovulation (period type 4)
		Periods ovulation = db.getPeriodForDayAndType(yyyymmdd, 4);

		// The period is changed only when the stored state differs from the choice, so it is never
		// duplicated.
		if (fertilityData.isOvulatedToday() && ovulation == null)
			db.insertPeriod(new Periods(0, 4, yyyymmdd, yyyymmdd));
		else if (!fertilityData.isOvulatedToday() && ovulation != null)
			db.deletePeriod(ovulation);

		// The screen closes only after everything is written.
		finish();
	}

	public void backClick(View v)
	{
		onBackPressed();
	}
}
