/*
 * Runs a fixed set of sanity checks over profiles, groups and profile users, merges their findings
 * into one SCResult, and, unless it is a dry run, writes the proposed actions to the database.
 * doSanityCheck drives the flow: it gathers the three results, uses SCHasErrors to stop before any
 * write when detection itself failed, then calls insertSCInDB. That method resets profile-user
 * flags, wipes pending actions for the batch triggers and applies each action inside one
 * transaction. Failures are both thrown and recorded as error entries in the SCResult output logs,
 * and the caller receives the accumulated JSON either way.
 */
package org.un.dnp.ua.umc.sanity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.database.DBDatasource;
import org.un.dnp.ua.common.exception.GenericException;
import org.un.dnp.ua.common.utils.database.DatabaseUtils;
import org.un.dnp.ua.common.utils.json.JSONUtils;
import org.un.dnp.ua.umc.bean.DatabaseUMC;
import org.un.dnp.ua.umc.sanity.checks.SCGlobalPartitionsMissionsTransGroups;
import org.un.dnp.ua.umc.sanity.checks.SCProfiles;
import org.un.dnp.ua.umc.sanity.checks.SCProfilesUsers;
import org.un.dnp.ua.umc.sanity.dto.SCResult;

public class SanityManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(SanityManager.class);
	/**
	 * Shared Jackson mapper, used here only to create the ObjectNode entries appended to output
	 * logs.
	 */
	private static final ObjectMapper om = new ObjectMapper();

	
	/**
	 * Returns 503 with the accumulated JSON when detection logged an error or when applying
	 * actions threw, and 200 with the same JSON otherwise. dryRun is compared with Boolean.FALSE,
	 * so a null dryRun behaves like true and nothing is written; only an explicit false leads to
	 * insertSCInDB. httpSession is used only by the group check.
	 */
	public static Response doSanityCheck(HttpSession httpSession, Boolean dryRun) {
		// Run checks
		
		List<String> checksToExecute =  Arrays.asList(
			"wrong_group_in_profile", 
			"missing_nest", 
			"wrong_nest", 
			"invalid_group_name_char",
			"user_in_wrong_group",
			"user_not_exists",
			"attr_discrepancy",
			"incomplete_assignment",
			"group_not_exists"
		);
		// The same list of check names goes to all three checkers; the profiles result becomes the
		// accumulator and the other two are merged into that same object.
		SCResult allChecksAccumulator = SCProfiles.checkProfiles(checksToExecute);
		
		allChecksAccumulator.accumulateFromAnotherSCResult(
			SCGlobalPartitionsMissionsTransGroups.checkTransGroups(httpSession, checksToExecute));
		allChecksAccumulator.accumulateFromAnotherSCResult(
			SCProfilesUsers.checkProfilesUsers(checksToExecute));
		
		// No auto-fix is applied when the detection process itself reported errors.
		if (SanityManager.SCHasErrors(allChecksAccumulator)) {
			LOGGER.error("doSanityCheck. " + "No information update was performed due to errors in the sanity check detection process. " + 
					"Sanity check information: {}", allChecksAccumulator.getRoot().toString());
			// The body still carries every finding and error entry collected so far.
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(allChecksAccumulator.getRoot().toString()).type(MediaType.APPLICATION_JSON).build();
		}
		
		
		// Auto-fix
		try {
			if(Boolean.FALSE.equals(dryRun)) {
				SanityManager.insertSCInDB(allChecksAccumulator);
			}
		} catch (Exception e) {
			// insertSCInDB has already rolled back and recorded its error entries through
			// addOutputLog on this same accumulator before rethrowing.
			LOGGER.error("doSanityCheck. " + "Executed with errors. Sanity check information: {}", allChecksAccumulator.getRoot().toString());
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(allChecksAccumulator.getRoot().toString()).type(MediaType.APPLICATION_JSON).build();
		}
		
        // Return success
		LOGGER.info("doSanityCheck. " + "Sanity check information: {}", allChecksAccumulator.getRoot().toString());
        // Reached both after a committed write and on a dry run, where actions are reported but
        // not applied.
        return Response.ok().entity(allChecksAccumulator.getRoot().toString()).type(MediaType.APPLICATION_JSON).build();
	}
	
	
	
	/**
	 * Logs at error level and appends an entry with status "error", the value SCHasErrors matches,
	 * tagged with type system_error_processing_metrics.
	 */
	private static void addOutputLogErrorProcessingMetrics(SCResult scResult, String message) {
		LOGGER.error("insertSCInDB. {}", message);
		scResult.addOutputLog(om.createObjectNode()
				.put("status", "error")
				.put("type", "system_error_processing_metrics")
				.put("message", message));
	}
	
	/*
	 * Applies the actions collected by the sanity checks to the database in a single transaction.
	 */
	@SneakyThrows
	public static void insertSCInDB(SCResult scResult) throws SQLException, GenericException {
		// @SneakyThrows lets checked exceptions escape regardless of the throws clause. Either all
		// changes below are committed together or none are: any exception rolls back, adds an
		// error entry and is rethrown.
		LOGGER.info("insertSCInDB. Start");
		// Null input is a no-op rather than an error.
		if(scResult == null) {
			LOGGER.info("insertSCInDB. Null results to process.");
			return;
		}
		
		ArrayNode actions    = scResult.getActions();
		// A missing or empty action array also skips the flag reset and the pending-action wipe,
		// since both happen only after this check.
		if(actions == null || actions.isEmpty()) {
			LOGGER.info("insertSCInDB. No actions to process.");
			return;
		}
		
	    // Transactional Integrity with (try|catch|finally and the throws Exception from method)
	    try (Connection conn = DBDatasource.getConnection()) {
	    	
		    // Set auto-commit to false for transaction (relevant in case of errors)
	        conn.setAutoCommit(false);
	        
	        // Execute SQL within for a transaction
	        try {

	        	// Reset the profiles_users flags before applying the actions
	        	Boolean incompleteUnassignment=null,incompleteAssignment=false,attrDiscrepancy=false,userNotExists=false;
	        	try {
	        		// Passes false for three flags and null for incompleteUnassignment. Without
	        		// this reset, flags from earlier runs would remain on users whose problems are
	        		// gone; the attr_discrepancy and incomplete_assignment cases below raise them
	        		// again only where this run found an issue.
	        		DatabaseUMC.updateAllProfilesUsersFlags(conn, incompleteAssignment, incompleteUnassignment, attrDiscrepancy, userNotExists);
				} catch (Exception e) {
					// Each step records its own context and rethrows, so the outer catch rolls
					// back the whole batch.
					addOutputLogErrorProcessingMetrics(scResult, "Error processing the results generated in the metrics. Message: updateAllProfilesUsersFlags failed. Error: "+e.getMessage());
					throw e;
				}
	        	
	        	// Delete pending actions for specific triggers
	        	try {
	        		// Removing pending actions for these triggers first means the pending-action
	        		// cases below re-create only what this run still proposes.
	        		DatabaseUMC.deleteAllPendingActionsIncludingTriggers(conn, DatabaseUMC.PENDING_ACTIONS_TRIGGERS_TO_WIPE_DURING_BATCH);
				} catch (Exception e) {
					addOutputLogErrorProcessingMetrics(scResult, "Error processing the results generated in the metrics. Message: deleteAllPendingActionsIncludingTriggers failed. Error: "+e.getMessage());
					throw e;
				}
	        	
	        	// Process each action
	        	for (JsonNode jsonAction : actions) {
	        		// Cast to object
	        		ObjectNode objectAction = (ObjectNode) jsonAction;
			        // Get information that will be used in both deletion and insertion.
			        String action =                JSONUtils.getString(objectAction, "action",                          "");
			        // An array element that is not an object fails the cast above with
			        // ClassCastException, which rolls back the batch. action alone is given "" as
			        // a default, so the switch gets a non-null string and a missing name falls
			        // through to default.
			        String trigger =               JSONUtils.getString(objectAction, "trigger");
				        String createdById =           JSONUtils.getString(objectAction, "created_by_id");
				        String createdByEmail =        JSONUtils.getString(objectAction, "created_by_email");
				        String targetUserId =          JSONUtils.getString(objectAction, "target_user_id");
				        String targetUserEmail =       JSONUtils.getString(objectAction, "target_user_email");
				        String targetUserName =        JSONUtils.getString(objectAction, "target_user_name");
				        String targetUserMission =     JSONUtils.getString(objectAction, "target_user_mission");
				        String targetGroupId =         JSONUtils.getString(objectAction, "target_group_id");
				        String targetGroupName =       JSONUtils.getString(objectAction, "target_group_name");
				        Long targetProfileId =         JSONUtils.getLong(objectAction,   "target_profile_id");
				        String targetProfileName =     JSONUtils.getString(objectAction, "target_profile_name");
				        Integer executionErrorCount =  JSONUtils.getInt(objectAction,    "execution_error_count");
				        String executionLastError =    JSONUtils.getString(objectAction, "execution_last_error");
				        Long expirationDate =          JSONUtils.getLong(objectAction,   "expiration_date");
				        Long triggerProfileId =        JSONUtils.getLong(objectAction,   "trigger_profile_id");
				        String triggerProfileName =    JSONUtils.getString(objectAction, "trigger_profile_name");
				        String partitionId =           JSONUtils.getString(objectAction, "partition_id");
				    // Auxiliary fields
				    String userId = JSONUtils.getString(objectAction, "user_id");
				    // userId and profileId are separate from target_user_id and target_profile_id;
				    // only the flag and user-removal cases read them.
				    Long profileId = JSONUtils.getLong(objectAction, "profile_id");

					// Delete for specific actions
		            switch (action) {
		            	// Validation happens inside the loop, so an invalid action after valid
		            	// ones still undoes everything applied earlier in the batch.
		            	case "delete_group_from_db":
		            		if(targetGroupId == null || targetGroupId.isEmpty()) {
			    				addOutputLogErrorProcessingMetrics(scResult, "Error processing the results generated in the metrics. Message: targetGroupId cannot be null or empty. JsonNode: "+objectAction.toString());
		    					throw new GenericException("targetGroupId cannot be null or empty. JsonNode: "+objectAction.toString());
		            		}
		            		try {
		            			DatabaseUMC.deleteProfileGroupsWithGroupId(conn, targetGroupId);
		            			
		            			// Also drop the pending actions of the deleted group
		            			DatabaseUMC.deletePendingActions(conn, null, targetGroupId, null, null, null);
		            			
		            		} catch (Exception e) {
			    				addOutputLogErrorProcessingMetrics(scResult, "Error processing the results generated in the metrics. Message: deleteProfileGroupsWithGroupId or deletePendingActions failed. Error: "+e.getMessage()+". JsonNode: "+objectAction.toString());
		            			throw e;
		            		}
		            		break;
		            	case "attr_discrepancy":
		            		// profileId is checked only for null because it is a Long.
		            		if(userId == null || userId.isEmpty() || profileId == null ) {
			    				addOutputLogErrorProcessingMetrics(scResult, "Error processing the results generated in the metrics. Message: userId and profileId cannot be null or empty. JsonNode: "+objectAction.toString());
		            			throw new GenericException("userId and profileId cannot be null or empty. JsonNode: "+objectAction.toString());
		            		}
		            		try {
		            			DatabaseUMC.updateProfilesUsersFlags(conn, profileId, userId, null, null, true, null);
		            			
		            		} catch (Exception e) {
			    				addOutputLogErrorProcessingMetrics(scResult, "Error processing the results generated in the metrics. Message: updateProfilesUsersFlags failed updating attr_discrepancy to true "+". Error: "+e.getMessage()+". JsonNode: "+objectAction.toString());
		            			throw e;
		            		}
		            		break;
		            	case "incomplete_assignment":
		            		if(userId == null || userId.isEmpty() || profileId == null ) {
			    				addOutputLogErrorProcessingMetrics(scResult, "Error processing the results generated in the metrics. Message: userId and profileId cannot be null or empty. JsonNode: "+objectAction.toString());
		            			throw new GenericException("userId and profileId cannot be null or empty. JsonNode: "+objectAction.toString());
		            		}
		            		try {
		            			// Passes true and false as the first two flag arguments, while
		            			// attr_discrepancy sets a single position.
		            			DatabaseUMC.updateProfilesUsersFlags(conn, profileId, userId, true, false, null, null);
		            		} catch (Exception e) {
			    				addOutputLogErrorProcessingMetrics(scResult, "Error processing the results generated in the metrics. Message: updateProfilesUsersFlags failed updating incomplete_assignment to true. Error: "+e.getMessage()+". JsonNode: "+objectAction.toString());
		            			throw e;
		            		}
		            		break;
		            	case "user_not_exists":
		            		// Only userId is required because the delete call takes no profile id.
		            		if(userId == null || userId.isEmpty() ) {
			    				addOutputLogErrorProcessingMetrics(scResult, "Error processing the results generated in the metrics. Message: userId cannot be null or empty. JsonNode: "+objectAction.toString());
		            			throw new GenericException("userId cannot be null or empty. JsonNode: "+objectAction.toString());
		            		}
		            		try {
		            			DatabaseUMC.deleteProfileUserWithUserId(conn, userId);
		            		} catch (Exception e) {
			    				addOutputLogErrorProcessingMetrics(scResult, "Error processing the results generated in the metrics. Message: deleteProfileUserWithUserId failed. Error: "+e.getMessage()+". JsonNode: "+objectAction.toString());
		            			throw e;
		            		}
		            		break;
		            	// These five names are stored as pending actions rather than applied
		            	// directly; their fields are not validated, so absent ones reach
		            	// addPendingAction as JSONUtils returned them.
		            	case "add_group_to_group":
		            	case "delete_user_from_group":
		            	case "delete_group_from_group":
		            	case "delete_group_from_profile":
		            	case "rename_group":
		            		try {
			            		DatabaseUMC.addPendingAction(conn, 
			            			action,
			            		    trigger                   ,    
			            			createdById               ,    
			            			createdByEmail            ,    
			            			targetUserId              ,    
			            			targetUserEmail           ,    
			            			targetUserName            ,    
			            			targetUserMission         ,    
			            			targetGroupId             ,    
			            			targetGroupName           ,    
			            			targetProfileId           ,    
			            			targetProfileName         ,    
			            			executionErrorCount       ,    
			            			executionLastError        ,    
			            			expirationDate            ,    
			            			triggerProfileId          ,    
			            			triggerProfileName        ,    
			            			partitionId               
			            		);
								
							} catch (Exception e) {
			    				addOutputLogErrorProcessingMetrics(scResult, "Error processing the results generated in the metrics. Message: addPendingAction failed. Error: "+e.getMessage()+". JsonNode: "+objectAction.toString());
								throw e;
							}
	            		break;
		            	// Unlisted names are ignored rather than treated as errors.
		            	default:
		            		continue; // By default, just continue collecting other actions at this moment
		            }
	        	}
	        	
	        	// Commit the transaction
	            conn.commit();
	            LOGGER.info("insertSCInDB. Batch processed successfully committed.");
	        }
	        // Rollback transaction in case of errors.
	        catch (Exception e) {
	            // Catches validation GenericExceptions, cast failures and SQL errors alike, so no
	            // earlier statement of this batch persists.
	            DatabaseUtils.safeRollback(conn);
	            
	            addOutputLogErrorProcessingMetrics(scResult, "Transaction failed. Transaction rolled back for all actions. "+
        					"Message:"+e.getMessage());
        		// Rethrown with its original type so doSanityCheck answers 503.
        		throw e;
	        } finally {
	            // Set auto-commit to true
	        	if (conn != null && !conn.isClosed())
	        		conn.setAutoCommit(true);
	        }
		    
	    }
	    // Catch any issue with the connection
	    catch(GenericException e){
	    	// GenericExceptions already got an entry in the inner catch and pass through; other
	    	// exceptions, SQL errors from the loop included, get this second entry as well.
	    	throw e;
	    } catch(Exception e) {
	    	addOutputLogErrorProcessingMetrics(scResult, "Database connection error OR error re-thrown from Query execution. "+
        					"Message:"+e.getMessage());
    		throw e;
    	}
		finally {
			// Logged only for runs that reached the connection attempt; the early returns for null
			// or empty input come before this try.
			LOGGER.info("insertSCInDB. End");
		}
	}
	
	/**
	 * Stops at the first output log whose status is "error"; a null result counts as error-free.
	 * Entries added by addOutputLogErrorProcessingMetrics also match, but doSanityCheck calls this
	 * only before writing.
	 */
	public static boolean SCHasErrors(SCResult scResult) {
		if(scResult == null) return false;
		ArrayNode outputLogs = scResult.getOutputLogs(); 
		for (int i = 0; i < outputLogs.size(); i++) {
            JsonNode outputLog = outputLogs.get(i);
            String status = JSONUtils.getString(outputLog, "status");
            if("error".equals(status))
            	return true;
		}
		return false;
	}
}
