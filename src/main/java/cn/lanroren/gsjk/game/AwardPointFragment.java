/*
 * Edits two point values and a comment and returns them to the launching activity with result code
 * 3. On OK the two fields go into a map under the keys "BSJF" and "CJJF", which Gson serializes
 * into a JSON object string holding both keys; that string is stored in the "AWard" extra and the
 * comment in "AwardComment". When the view is created, earlier values are read back from the
 * "PointAwardComment" and "PointAWard" extras, which are separate from the keys written on OK.
 */
package cn.lanroren.gsjk.game;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.lanroren.gsjk.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AwardPointFragment extends Fragment {
	private EditText originatorCollateralEdit, participantCollateralEdit,
			awardCommentEdit;
	private Button okButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		View view = inflater.inflate(R.layout.fragment_awardpoint, container,
				false);
		originatorCollateralEdit = (EditText) view
				.findViewById(R.id.etOriginatorCollateral);
		participantCollateralEdit = (EditText) view
				.findViewById(R.id.etParticipantCollateral);
		awardCommentEdit = (EditText) view.findViewById(R.id.etAwardComment);

		okButton = (Button) view.findViewById(R.id.btnOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The launching intent itself is reused as the result data, so its incoming extras
				// go back alongside the new ones.
				Intent intent = activity.getIntent();

				Map<String, String> map = new HashMap<String, String>();
				map.put("BSJF", originatorCollateralEdit.getText().toString());
				map.put("CJJF", participantCollateralEdit.getText().toString());

				com.google.gson.Gson awardObj = new com.google.gson.Gson();
				String awardStr = awardObj.toJson(map);

				intent.putExtra("AWard", awardStr);
				intent.putExtra("AwardComment", awardCommentEdit.getText()
						.toString());
				activity.setResult(3, intent);
				activity.finish();
			}
		});

		// Prefilling happens only when the comment extra is present; without it the point extra is
		// not read at all.
		if (activity.getIntent().hasExtra("PointAwardComment")) {
			String comment = activity.getIntent().getStringExtra(
					"PointAwardComment");
			awardCommentEdit.setText(comment);
			String pointAward = activity.getIntent().getStringExtra(
					"PointAWard");
			if (!TextUtils.isEmpty(pointAward)) {
				try {
					// optString gives an empty string for a missing key, and malformed JSON is
					// only logged, leaving both point fields blank.
					JSONObject jsonObject = new JSONObject(pointAward);
					originatorCollateralEdit.setText(jsonObject
							.optString("BSJF"));
					participantCollateralEdit.setText(jsonObject
							.optString("CJJF"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return view;
	}
}
