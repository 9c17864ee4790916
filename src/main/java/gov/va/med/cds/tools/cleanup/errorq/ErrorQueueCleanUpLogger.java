/*
 * Records how an error-queue clean-up run processes messages, writing to two database tables
 * through one injected JdbcTemplate: one row per message and one row per run. For each message,
 * logStart inserts a row with an id drawn from a sequence and keeps that id in logId. The later
 * per-message calls update that same row, so logStart must come first for each message.
 * logParseInfo may delete the current row and point logId at an earlier row that has the same
 * request id, sending app and message date-time, so the message's later history goes onto that
 * row. Run rows are separate: logProcessStart returns their id, which callers pass to
 * logProcessFinish. Database failures are logged rather than thrown, except that logUpdate
 * rethrows data integrity violations.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.annotation.Resource;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Used by ErrorQueueCleanUp process to track processing of messages,
 * records data in cds_errorq_process_log and cds_eq_process_run_log table in the LOGGER schema.  
 */
public class ErrorQueueCleanUpLogger {

   private static Log logger = LogFactory.getLog(ErrorQueueCleanUpLogger.class);

   private JdbcTemplate hdrJdbcTemplate;
   /**
    * Id of the row that every per-message update targets. It is 0 until logStart runs, reset at
    * each logStart and replaced by logParseInfo when it merges, so one instance tracks one message
    * at a time.
    */
   private long logId = 0L;   
   

   /**
    * Log successful retransmission
    */
   public void logComplete() {
      
      // Marks the row successful and adds one attempt; the increment is done in SQL, so repeated
      // runs on a merged row accumulate their counts.
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("update LOGGER.cds_errorq_process_log ");
      sqlQuery.append(" set success = 'T', last_process_date = sysdate ");
      sqlQuery.append(", num_times_processed = num_times_processed + 1 ");
      sqlQuery.append(" where errorq_process_log_id = ? ");
      
      logUpdate(sqlQuery.toString(), this.logId);
   }
      
   /**
    * Runs an update with positional arguments. A DataIntegrityViolationException is logged and
    * rethrown so callers such as logParseInfo can react to a constraint clash; any other failure
    * is only logged, and the caller cannot tell that the row was not changed.
    */
   private void logUpdate(String anUpdateString, Object ... anArgs) {
      if (logger.isDebugEnabled()) logger.debug("trying to log with SQL: " + anUpdateString 
            + "(" + anArgs + ")");
      try {
         this.hdrJdbcTemplate.update(anUpdateString, anArgs);
      } catch (DataIntegrityViolationException e) {
         logger.fatal("DataIntegrityViolationException at database.", e);
         throw e;
      } catch (Exception e) {
         logger.fatal("Could not log to database.", e);
      }
   }
   
   
   /**
    * Removes a message row by id; logParseInfo calls it when the message already has an earlier
    * row.
    */
   private void deleteLog(long aLogId) {
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("delete from LOGGER.cds_errorq_process_log ");
      sqlQuery.append(" where errorq_process_log_id = ?");
      
      logUpdate(sqlQuery.toString(), aLogId);      
   }
   
   
   /**
    * Arguments alternate column name and value. Names are written into the SQL text as given, and
    * values are bound. Example: logFacility("12", "Main") builds set last_process_date = sysdate,
    * facility_id = ?, facility_name = ? and binds [12, Main, logId].
    */
   private void logUpdateProperty(String ... aPropertyNameValues) {
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("update LOGGER.cds_errorq_process_log ");
      sqlQuery.append(" set last_process_date = sysdate");
      
      ArrayList<Object> values = new ArrayList<Object>();
      
      // Even indexes are column names, each followed by its own placeholder.
      for (int i=0; i<aPropertyNameValues.length; i+=2) {
         sqlQuery.append(", ").append(aPropertyNameValues[i])
                 .append(" = ? ");         
      }
      
      // Odd indexes are values, kept in the same order as their placeholders.
      for (int i=1; i<aPropertyNameValues.length; i+=2) {
         values.add(aPropertyNameValues[i]);         
      }
      
      sqlQuery.append(" where errorq_process_log_id = ? ");
      // The row id binds to the where-clause placeholder, which comes last, so it must be added
      // after all property values.
      values.add(this.logId);
         
      logUpdate(sqlQuery.toString(), values.toArray());      
   }
   
   /**
    * Log exception that occurred during processing
    */
   public void logError(Throwable aThrowable) {
      // A null throwable is recorded as fixed text, and a throwable without a message falls back
      // to toString, which gives at least its class name.
      String message = aThrowable == null ? "no exception given" : aThrowable.getMessage();
      if (message == null) {
         message = aThrowable.toString();
      }
      // Long text is cut to 4000 characters; a 5000-character message keeps characters 0 to 3999.
      if (message.length() > 4000) {
         message = message.substring(0, 4000);
      }
      
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("update LOGGER.cds_errorq_process_log ");
      sqlQuery.append(" set success = 'F', last_process_date = sysdate ");
      sqlQuery.append(", num_times_processed = num_times_processed + 1 ");
      sqlQuery.append(", eq_process_exception_detail = ?");
      sqlQuery.append(" where errorq_process_log_id = ?");
      
      logUpdate(sqlQuery.toString(), message, this.logId);
   }

   /**
    * Log information about CDS exception or exclusion
    * 
    * @param aMessage
    */
   public void logCdsExceptionDetail(String aMessage) {
      // Null becomes fixed text. Math.min keeps short text whole and cuts long text to 4000
      // characters, so substring never runs past the end. Unlike logError, this changes neither
      // the date nor the count.
      aMessage = aMessage == null  ? "no detail given" : aMessage.substring(0, Math.min(aMessage.length(), 4000));
      
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("update LOGGER.cds_errorq_process_log ");
      sqlQuery.append(" set cds_exception_detail = ?");
      sqlQuery.append(" where errorq_process_log_id = ?");
      
      logUpdate(sqlQuery.toString(), aMessage, this.logId);
   }   

   /**
    * Create log record for message
    * 
    * @param aMessage
    */
   public long logStart(Message aMessage) {
      
      // The destination and properties are only read at debug level. A JMSException while reading
      // them is ignored, so it cannot stop the row from being inserted.
      if (logger.isDebugEnabled()) { 
         try {
            logger.debug("message dest: " + aMessage.getJMSDestination());
            Enumeration<?> names = aMessage.getPropertyNames();
            while (names.hasMoreElements()) {
               String name = names.nextElement().toString();
               logger.debug("property: " + name 
                     + ", value: " + aMessage.getObjectProperty(name));
            }            
         } catch (JMSException jmse) {
         }
      }
      
      // Stores the runtime class of the JMS message; logMessageType later appends the parsed HL7
      // class to it.
      String messageType = aMessage.getClass().getName();
      
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("insert into LOGGER.cds_errorq_process_log ");
      sqlQuery.append(" columns ( ");
      sqlQuery.append("errorq_process_log_id, message_type, first_process_date");
      sqlQuery.append(" ) ");
      sqlQuery.append(" values ( ");
      sqlQuery.append("?, ?, sysdate");
      sqlQuery.append(" ) ");
      
      // The id is taken from the sequence before the insert so the same value can be kept in logId
      // and returned. Failures are logged, not thrown; logId stays 0 if the sequence fetch fails,
      // so this message's updates never reach the previous message's row.
      this.logId = 0L;
      try {
         // get seq from sequence
         this.logId = this.hdrJdbcTemplate
                   .queryForObject("select seq_errorq_process_log_id.nextval from dual", 
                                   Long.class);

         String queryString = sqlQuery.toString();
         if (logger.isDebugEnabled()) {
            logger.debug("logId: " + this.logId);
            logger.debug("trying to log with SQL: " + queryString);
         }
         this.hdrJdbcTemplate.update(queryString, 
                                 this.logId, messageType);
      } catch (Exception e) {
         logger.fatal("Could not log to database.", e);
      }

      // Returns 0 when the sequence fetch failed.
      return this.logId;
   }
   
   /**
    * Log message type
    * 
    * @param aMessage
    */
   public void logMessageType(ca.uhn.hl7v2.model.Message aMessage) {
      // A null message is recorded as fixed text. The class name is appended after ' / ' instead
      // of replacing the value written by logStart.
      String messageType = aMessage == null ? "null message" : aMessage.getClass().getName();
      
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("update LOGGER.cds_errorq_process_log ");
      sqlQuery.append(" set message_type = message_type || ' / ' || ? ");
      sqlQuery.append(" where errorq_process_log_id = ?");
      
      logUpdate(sqlQuery.toString(), messageType, this.logId);
   }
   
   /**
    * Log message style
    * 
    * @param style
    */
   public void logStyle(String style) {
      // Overwrites message_style; addLogStyle appends instead.
      logUpdateProperty("message_style", style);
   }
   
   
   /**
    * Log message style appending to previous record
    * 
    * @param aStyle
    */
   public void addLogStyle(String aStyle) {
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("update LOGGER.cds_errorq_process_log ");
      // Each call appends ' / ' and the new style, so logStyle("A") followed by addLogStyle("B")
      // and addLogStyle("C") leaves 'A / B / C'.
      sqlQuery.append(" set message_style = message_style || ' / ' || ? ");
      sqlQuery.append(" where errorq_process_log_id = ?");
      
      logUpdate(sqlQuery.toString(), aStyle, this.logId);
   }
      
   /**
    * Log that the message was decoded
    */
   public void logDecoded() {
      logUpdateProperty("decoded", "T");
   }
         
   /**
    * Log Message Exception Type
    */
   public void logExceptionType(String aValue) {
      logUpdateProperty("exception_type", aValue);
   }

   /**
    * Log Duplicate Flag
    */
   public void logDuplicate(boolean isDuplicate) {
      // The flag is stored as the letter Y or N.
      logUpdateProperty("duplicate", (isDuplicate ? "Y" : "N"));
   }
      
   
   /**
    * Log sending facility info
    * 
    * @param aSendingFacilityId
    * @param aSendingFacilityName
    */
   public void logFacility(String aSendingFacilityId, String aSendingFacilityName) {
      // Both facility columns are written in one update.
      logUpdateProperty("facility_id", aSendingFacilityId,
                        "facility_name", aSendingFacilityName);
   }
   
   public void logFacilityId(String aSendingFacilityId) {
      // Sets only the facility id and leaves facility_name unchanged.
      logUpdateProperty("facility_id", aSendingFacilityId);
   }
   
   /**
    * Log national ID for PSIM
    * 
    * @param aNid
    */
   public void logPsimNationalId(String aNid) {
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("update LOGGER.cds_errorq_process_log ");
      // Appends ' NID: ' and the id to domain_name, so ids from this method and from
      // logPsimLocalId accumulate in one column.
      sqlQuery.append(" set domain_name = domain_name || ' NID: ' || ? ");
      sqlQuery.append(" where errorq_process_log_id = ?");
      logUpdate(sqlQuery.toString(), aNid, this.logId);
   }

   /**
    * Log local ID for PSIM
    * 
    * @param aLid
    */
   public void logPsimLocalId(String aLid) {
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("update LOGGER.cds_errorq_process_log ");
      sqlQuery.append(" set domain_name = domain_name || ' LID: ' || ? ");
      sqlQuery.append(" where errorq_process_log_id = ?");
      
      logUpdate(sqlQuery.toString(), aLid, this.logId);
   }

   /**
    * Log PSIM correlation status
    * 
    * @param aCorrelationStatus
    */
   public void logPsimCorrelation(String aCorrelationStatus) {
      // Writes the same exception_type column as logExceptionType, so whichever runs last wins.
      logUpdateProperty("exception_type", aCorrelationStatus);
   }
   

   /**
    * Log parse information to allow identification of identical messages
    * 
    * @param aMessageControlId
    * @param aSendingApp
    * @param aMessageDateTime
    */
   public void logParseInfo(String aMessageControlId, String aSendingApp, String aMessageDateTime) {
      // Starts the retry count at 1.
      logParseInfo(aMessageControlId, aSendingApp, aMessageDateTime, 1);
   }
   
   /**
    * Counts rows that already hold this request id, sending app and message date-time, and acts on
    * the count. Zero writes the values onto the current row. One merges the message into that
    * existing row. More than one is logged, and the values are still written.
    */
   private void logParseInfo(String aMessageControlId, 
                             String aSendingApp, 
                             String aMessageDateTime,
                             int    aTryNum) {
      
       StringBuilder sqlQuery = new StringBuilder();
       sqlQuery.append("select count(errorq_process_log_id) ");
       sqlQuery.append(" from LOGGER.cds_errorq_process_log ");
       sqlQuery.append(" where REQUEST_ID = ? and SENDING_APP = ? and MESSAGE_DATE_TIME = ?");
       
       try {
          String queryString = sqlQuery.toString();
          if (logger.isDebugEnabled()) {
             logger.debug("trying to log with SQL: " + queryString);
             logger.debug("trying to log parse info - try: " + aTryNum);
          }

          long logCount = this.hdrJdbcTemplate.queryForObject(queryString, 
                                    new Object[] {aMessageControlId, aSendingApp, aMessageDateTime}, 
                                    Long.class);
          
          if (logCount == 0L) {
             try {
                // update the current record with new parse data
                logUpdateProperty("REQUEST_ID", aMessageControlId,
                                  "SENDING_APP", aSendingApp,
                                  "MESSAGE_DATE_TIME", aMessageDateTime);

             } catch (DataIntegrityViolationException e) {
                // try logging parse info again
                if (aTryNum <= 3) {
                   // Calling the method again repeats the count, which can now find the row that
                   // caused the clash and take the merge branch. Tries 1 to 3 each recurse, so at
                   // most four attempts are made before giving up.
                   logger.warn("trying again to log parse info - try: " + aTryNum);
                   logParseInfo(aMessageControlId, aSendingApp, aMessageDateTime, aTryNum + 1);
                } else {
                   logger.fatal("Could not log parse info after " + aTryNum + " tries.");
                }
             }
          } else if (logCount == 1L) {
             if ( logger.isDebugEnabled() ) {
                logger.debug("log parse info try " + aTryNum + ": record already exists: (requestId, sendingApp, messageDateTime) " 
                      + aMessageControlId + ", " + aSendingApp + ", " + aMessageDateTime);
             }
             
             // get the existing log id
             sqlQuery = new StringBuilder();
             sqlQuery.append("select errorq_process_log_id ");
             sqlQuery.append(" from LOGGER.cds_errorq_process_log ");
             sqlQuery.append(" where REQUEST_ID = ? and SENDING_APP = ? and MESSAGE_DATE_TIME = ?");
             
             // queryForObject needs exactly one row, which the count of one has just shown.
             long existingLogId = this.hdrJdbcTemplate.queryForObject(sqlQuery.toString(), 
                     new Object[] {aMessageControlId, aSendingApp, aMessageDateTime}, 
                     Long.class);
             
             // delete the current log record as it is a duplicate
             deleteLog(logId);
             // deleteLog must run before this assignment, because it has to remove the current row
             // under its old id. After the assignment, every later update, such as logComplete,
             // goes to the earlier row.
             this.logId = existingLogId;
             
          } else if (logCount > 1L) {
             // something is wrong - should only be zero or one matching record
             logger.error("multiple log records already exists: (requestId, sendingApp, messageDateTime) " 
                   + aMessageControlId + ", " + aSendingApp + ", " + aMessageDateTime);
             
             // update the current record with new parse data
             logUpdateProperty("REQUEST_ID", aMessageControlId,
                               "SENDING_APP", aSendingApp,
                               "MESSAGE_DATE_TIME", aMessageDateTime);
          }
       } catch (Exception e) {
          // Any failure ends here and is only logged, including a data integrity violation
          // rethrown by deleteLog; logId keeps whatever value it had reached.
          logger.fatal("Had some problem.", e);
       }
    }
   
   /**
    * Log that message was removed from the queue
    */
   public void logRemovedFromQueue() {
      // R marks a removed message; logRequeued writes Y or N into the same column.
      logUpdateProperty("queued_for_reprocess",
                        "R");
   }
   
   /**
    * Log that message was requeued for reprocessing
    */
   public void logRequeued(boolean isRequeued) {
      logUpdateProperty("queued_for_reprocess",
                        (isRequeued ? "Y" : "N"));
   }
   
   /**
    * Log the end of a run to the database with process log ID and messages processed.  
    * 
    * @param aProcessLogId
    * @param aMessagesProcessed
    * 
    */
   public void logProcessFinish(long aProcessLogId, 
                                long aMessagesProcessed) {
      StringBuilder sqlQuery = new StringBuilder();
      // Targets the run table by the id that logProcessStart returned, not by logId.
      sqlQuery.append("update LOGGER.cds_eq_process_run_log ");
      sqlQuery.append(" set finish_date = sysdate ");
      sqlQuery.append(", processed_count = ? ");
      sqlQuery.append(" where eq_process_run_log_id = ? ");
      
      logUpdate(sqlQuery.toString(), aMessagesProcessed, aProcessLogId);
   }
      
   /**
    * Log the start of a run to the database and return the process log id. 
    */
   public long logProcessStart(String aConfigFile) {
      // Stays 0 if the sequence fetch fails, and callers then receive 0 as the run id.
      long processLogId = 0L;
      
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("insert into LOGGER.cds_eq_process_run_log ");
      sqlQuery.append(" columns ( ");
      sqlQuery.append("eq_process_run_log_id, config_file, start_date ");
      sqlQuery.append(" ) ");
      sqlQuery.append(" values ( ");
      sqlQuery.append("?, ?, sysdate");
      sqlQuery.append(" ) ");
      
       try {
           // get seq from sequence
           processLogId = this.hdrJdbcTemplate
                     .queryForObject("select seq_eq_process_run_log_id.nextval from dual", 
                                     Long.class);

          String queryString = sqlQuery.toString();
          if (logger.isDebugEnabled()) {
             logger.debug("process logId: " + processLogId + ", trying to log with SQL: " + queryString);
          }
          this.hdrJdbcTemplate.update(queryString, 
                                       processLogId, aConfigFile);
       } catch (Exception e) {
          logger.fatal("Could not log to database.", e);
       }

       return processLogId;
   }
   
   
   /**
    * The container injects the template, and every database method needs it set first.
    */
   @Resource  
   public void setHdrJdbcTemplate(JdbcTemplate aHdrJdbcTemplate) {
      this.hdrJdbcTemplate = aHdrJdbcTemplate;
   }
      
}
