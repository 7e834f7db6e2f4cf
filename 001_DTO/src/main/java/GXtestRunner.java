/*
 * Command-line entry point that reads a JSON ExecutionData file named by the first argument, runs
 * it through Execution and writes the final result as XML to the target file.
 */
import DTO.ExecutionData;
import DTO.Results.ExecutionResult;

import com.genexus.diagnostics.Cleanup;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GXtestRunner
{
	public static void main(String[] args)
	{
		String executionDataFilePath = args[0];
		System.out.printf("Execution data received %s...%n", executionDataFilePath);

		try
		{
			// read execution data from json file
			String fileContent = new String(Files.readAllBytes(Paths.get(executionDataFilePath)), StandardCharsets.UTF_8);
			Gson gson = new Gson();
			ExecutionData executionData = gson.fromJson(fileContent, ExecutionData.class);

			// Exits with 1 when there are neither tests nor suites; success exits with 0, and any
			// caught exception exits with -1.
			if (executionData.Tests.size() + executionData.Suites.size() == 0)
			{
				System.out.println("error: nothing to run");
				System.exit(1);
			}

			// execute the data loaded
			Execution exec = new Execution(executionData);
			ExecutionResult executionResult = exec.Execute();

			// once finished, serialize result to xml file for later processing
			Utils.serializeToXMLFile(executionResult, executionData.TargetResultsFile);

			Cleanup.now();

			System.out.println("Execution ended successfully");
			System.exit(0);
		}
		catch (Exception e)
		{
			System.out.printf("error: GXtestRunner -> %s%n",e.getMessage());
			System.exit(-1);
		}
	}
}
