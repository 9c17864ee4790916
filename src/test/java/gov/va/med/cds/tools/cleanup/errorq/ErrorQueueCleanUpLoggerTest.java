/*
 * Checks the rows that ErrorQueueCleanUpLogger writes to cds_errorq_process_log and
 * cds_eq_process_run_log, using a fresh in-memory LOGGER database for each test. The logger
 * remembers the row opened by logStart, so later calls such as logComplete, logError and the PSIM
 * id calls change that row without taking its id. The tests also cover cutting long details to
 * 4000 characters, merging a repeated message into one row, and database errors being swallowed
 * with a return of 0.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;
import java.util.UUID;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.parser.PipeParser;

public class ErrorQueueCleanUpLoggerTest {

   /**
    * LAB uses sending application LA7LAB and control id CTRL1, and carries an OBX-5 of "" for
    * pre-processing to strip.
    */
   private static final String LAB = "MSH|^~\\&|LA7LAB|500|HDR|200|20250101120000||ORU^R01|CTRL1|P|2.4\r"
         + "PID|1||123\rOBR|1|||GLU\rOBX|1||GLU|1|\"\"|mg\r";

   private JdbcTemplate jdbcTemplate;
   private ErrorQueueCleanUpLogger eqLogger = new ErrorQueueCleanUpLogger();

   @BeforeEach
   public void openDatabase() {
      // A random database name keeps each test isolated, so row and run ids start again at 1.
      jdbcTemplate = ErrorQueueCleanUpExample.openDatabase(UUID.randomUUID().toString());
      eqLogger.setHdrJdbcTemplate(jdbcTemplate);
   }

   private Map<String, Object> row(long aLogId) {
      return jdbcTemplate.queryForMap(
            "select * from LOGGER.cds_errorq_process_log where errorq_process_log_id = ?", aLogId);
   }

   @Test
   public void messageRowGoesFromStartToCompleteToError() throws Exception {
      long logId = eqLogger.logStart(ErrorQueueCleanUpExample.textMessage(LAB));
      assertEquals(1L, logId);
      eqLogger.logMessageType(new PipeParser().parse(MessagePreProcessor.preProcessHL7Message(LAB)));
      eqLogger.logComplete();
      Map<String, Object> row = row(logId);
      // MESSAGE_TYPE joins the JMS message class and the HAPI message class with " / ".
      assertEquals(ActiveMQTextMessage.class.getName() + " / ca.uhn.hl7v2.model.v24.message.ORU_R01",
            row.get("MESSAGE_TYPE"));
      assertEquals("T", row.get("SUCCESS"));
      assertEquals(1, ((Number) row.get("NUM_TIMES_PROCESSED")).intValue());

      // Both 5000-character details are stored cut to 4000. logError turns SUCCESS to F and raises
      // NUM_TIMES_PROCESSED from 1 to 2.
      eqLogger.logError(new HL7Exception("x".repeat(5000)));
      eqLogger.logCdsExceptionDetail("y".repeat(5000));
      row = row(logId);
      assertEquals("F", row.get("SUCCESS"));
      assertEquals(2, ((Number) row.get("NUM_TIMES_PROCESSED")).intValue());
      assertEquals(4000, row.get("EQ_PROCESS_EXCEPTION_DETAIL").toString().length());
      assertEquals(4000, row.get("CDS_EXCEPTION_DETAIL").toString().length());

      // An exception with no message is stored as just its class name.
      eqLogger.logError(new NullPointerException());
      assertEquals("java.lang.NullPointerException", row(logId).get("EQ_PROCESS_EXCEPTION_DETAIL"));
   }

   @Test
   public void exampleCallerMergesARepeatIntoTheEarlierRow() throws Exception {
      // Processing the same message twice leaves one row whose count is 2, with the earlier
      // success and decode flags still T.
      ErrorQueueCleanUpExample.processMessage(eqLogger, ErrorQueueCleanUpExample.textMessage(LAB));
      ErrorQueueCleanUpExample.processMessage(eqLogger, ErrorQueueCleanUpExample.textMessage(LAB));
      // This call comes after both passes, yet it still updates the merged row's facility name.
      eqLogger.logFacility("501", "Second site");

      assertEquals(1, jdbcTemplate.queryForObject(
            "select count(*) from LOGGER.cds_errorq_process_log", Integer.class));
      Map<String, Object> row = row(1L);
      assertEquals(2, ((Number) row.get("NUM_TIMES_PROCESSED")).intValue());
      assertEquals("T", row.get("SUCCESS"));
      assertEquals("T", row.get("DECODED"));
      assertEquals("CTRL1", row.get("REQUEST_ID"));
      assertEquals("Second site", row.get("FACILITY_NAME"));
   }

   @Test
   public void runIsLoggedFromStartToFinish() {
      long runId = eqLogger.logProcessStart("cleanup.xml");
      assertEquals(1L, runId);
      eqLogger.logProcessFinish(runId, 7);
      Map<String, Object> run = jdbcTemplate.queryForMap("select * from LOGGER.cds_eq_process_run_log");
      assertEquals("cleanup.xml", run.get("CONFIG_FILE"));
      assertEquals(7, ((Number) run.get("PROCESSED_COUNT")).intValue());
      assertNotNull(run.get("FINISH_DATE"));
   }

   @Test
   public void psimIdsAreAppendedToDomainName() throws Exception {
      long logId = eqLogger.logStart(ErrorQueueCleanUpExample.textMessage(LAB));
      // Each id is appended with its own prefix. The leading space shows that DOMAIN_NAME held
      // nothing before " NID: ".
      eqLogger.logPsimNationalId("1012");
      eqLogger.logPsimLocalId("77");
      assertEquals(" NID: 1012 LID: 77", row(logId).get("DOMAIN_NAME"));
   }

   @Test
   public void databaseFailureIsLoggedNotThrown() throws Exception {
      // This database has no LOGGER schema, so every statement the logger issues fails.
      eqLogger.setHdrJdbcTemplate(new JdbcTemplate(new DriverManagerDataSource(
            "jdbc:hsqldb:mem:" + UUID.randomUUID() + ";sql.syntax_ora=true", "SA", "")));
      // A failure is reported as id 0 instead of an exception, and logComplete afterwards must not
      // throw either.
      assertEquals(0L, eqLogger.logProcessStart("cleanup.xml"));
      assertEquals(0L, eqLogger.logStart(ErrorQueueCleanUpExample.textMessage(LAB)));
      eqLogger.logComplete();
   }
}
