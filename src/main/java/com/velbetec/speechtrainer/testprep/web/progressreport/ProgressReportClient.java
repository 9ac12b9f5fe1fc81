/*
 * Syncs task progress between the device and the server through one eagerly created instance,
 * which builds a Retrofit adapter on the active server's base URL and reuses it.
 * fetchClientProgress downloads every category, unit and task for the current session and stores
 * each task in the ProgressDatabase as Reported. reportTask uploads one task result as a
 * one-element JSON array and, when the server accepts it, saves that result locally as Reported.
 * Both methods notify an optional tracker: onStarted before the request, then onFinished,
 * onFailedForParameter or onFailure depending on the outcome.
 */
package com.velbetec.speechtrainer.testprep.web.progressreport;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.testprep.entities.enums.InputStatus;
import com.velbetec.speechtrainer.testprep.logging.ProgressDatabase;
import com.velbetec.speechtrainer.unit.media.ActivityType;
import com.velbetec.speechtrainer.unit.media.UnitType2;
import com.velbetec.speechtrainer.unit.v4.pojos.JsonResponseConverter;
import com.velbetec.speechtrainer.unit.v4.pojos.ResponseResult;
import com.velbetec.speechtrainer.unit.v4.pojos.ResponseResult.Category;
import com.velbetec.speechtrainer.unit.v4.pojos.ResponseResult.Task;
import com.velbetec.speechtrainer.unit.v4.pojos.ResponseResult.Unit;
import com.velbetec.speechtrainer.unit.v4.pojos.TaskReport;

import sdk.core.server.config.ServerConfig;
import sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProgressReportClient {

	private static final String TAG = "a";
	private static ProgressReportClient INSTANCE = new ProgressReportClient();

	/**
	 * Computed once when the singleton is created, so a later change of the active server
	 * configuration does not reach this client.
	 */
	private final String baseUrl = ServerConfig.getActive().getBaseUrl() +
			"/services/examplecorp_rest";

	private RestAdapter restAdapter;
	private K12Api api;

	private ProgressReportClient() {
		restAdapter = new RestAdapter.Builder()
				.setEndpoint(baseUrl)
				.setConverter(new JsonResponseConverter(ResponseResult.class))
				.build();

		api = restAdapter.create(K12Api.class);
	}

	/**
	 * Wraps the single report in a list so the server receives a one-element JSON array; the
	 * TypeToken gives Gson the collection's element type.
	 */
	private String serializeEntry(TaskReport r)
	{
		List<TaskReport> arr = new ArrayList<TaskReport>();
		arr.add(r);

		Gson g = new Gson();

		return g.toJson(arr, new TypeToken<Collection<TaskReport>>() {
		}.getType());


	}

	public static ProgressReportClient getInstance() {
		return INSTANCE;
	}

	/**
	 * The session ID is read at call time and the tracker may be null. progressDatabase must be
	 * non-null whenever the response contains tasks; otherwise the save throws, and the catch
	 * below reports it as onFailure.
	 */
	public void fetchClientProgress(final IWebCallTracker tracker, final ProgressDatabase progressDatabase) {
		final String sessionId = TrainerApplication.getSession().getSessionId();
		// The session ID itself is not written to the log
		Logger.debug(TAG, String.format("Using session ID - %s", sessionId == null ? "null" : "****"));
		if (tracker != null)
			tracker.onStarted();

		final Callback<ResponseResult> cb = new Callback<ResponseResult>() {

			@Override
			public void success(ResponseResult responseResult, Response response) {

				try {
					// Only a result that passes isOk is written; any other result code is logged
					// and reported as a parameter failure.
					if (responseResult.isOk()) {
						for (Category category : responseResult.getCategories())
							for (Unit unit : category.getUnits())
								for (Task task : unit.getUnitTasks()) {
									// Server rows supply only the IDs, the reported activity and
									// the grade, and the remaining values are null. Every row gets
									// the response's single last-sync timestamp.
									progressDatabase.saveProgress(
											category.getId(),
											unit.getId(),
											task.getId(),
											null,
											task.getReportActivity(),
											null,
											task.getGrade(),
											null,
											null,
											null,
											InputStatus.Reported,
											responseResult.getLastSyncTimeStamp()
									);
								}

						if(tracker != null){
							tracker.onFinished();
						}
					}
					else {
						Logger.debug(TAG, String.format("Failed to update local data since server response was - %d",
								responseResult.getResultCode()));
						if(tracker != null){
							tracker.onFailedForParameter();
						}
					}
				}catch (Exception e){
                    if(tracker != null){
                        tracker.onFailure();
                    }
                }
			}

			@Override
			public void failure(RetrofitError error) {
				if(tracker != null){
					tracker.onFailure();
				}
			}

		};

		// Returns at once; the callback runs later, when the request completes.
		api.getClientProgress(sessionId, cb);
	}

	public void reportTask(
			final Long categoryId,
			final Long unitId,
			final Integer taskId,
			final ActivityType activityType,
			final UnitType2 unitType,
			final Double listenScore,
			final Float grade,
			final Integer answersCount,
			final Integer correctAnswers,
			final Integer attemptId,
			final Long syncTimeStamp,
			final IWebCallTracker tracker,
			final ProgressDatabase progressDatabase
	)
	{
		// attemptId and syncTimeStamp are not part of the uploaded report; they are only stored
		// locally after the server accepts it.
		final String sessionId = TrainerApplication.getSession().getSessionId();
		String json = serializeEntry(new TaskReport(categoryId, unitId, taskId, activityType, unitType,
				listenScore, grade, answersCount, correctAnswers, null));

		if(tracker != null){
			tracker.onStarted();
		}

		Callback<ResponseResult> cb = new Callback<ResponseResult>() {
			@Override
			public void success(ResponseResult responseResult, Response response) {
				try {
					if (responseResult.isOk()) {
						// The tracker hears onFinished before the local save, so if the save then
						// throws, onFailure follows as well and the tracker receives both.
						if (tracker != null) {
							tracker.onFinished();
						}

						// With a null database the server is still updated, but nothing is stored
						// locally.
						if(progressDatabase != null) {
							progressDatabase.saveProgress(
									categoryId,
									unitId,
									taskId,
									activityType,
									unitType,
									listenScore,
									grade,
									answersCount,
									correctAnswers,
									attemptId,
									InputStatus.Reported,
									syncTimeStamp
							);
						}
					}
					else
					{
						if(tracker != null){
							tracker.onFailedForParameter();
						}
					}
				}catch (Exception e){
                    if(tracker != null){
                        tracker.onFailure();
                    }
                }
			}



			@Override
			public void failure(RetrofitError error) {
				if(tracker != null){
					tracker.onFailure();
				}
			}
		};

		api.reportClientProgress(sessionId, json, cb);

	}
}
