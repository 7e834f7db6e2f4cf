/*
 * Builds the JavaScript calls that run the form inspector's functions in the page, and turns their
 * results back into Java objects. The finder scripts embed the filter's values as JSON literals.
 * parseResults maps each returned object to an InspectorResult, and findBestResult picks one of
 * several candidates by web component. parseMessages reads the list returned by
 * DisplayedMessagesScript.
 */
package Abstracta.GXtest.Webdriver.Inspector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.json.Json;

import Abstracta.GXtest.Webdriver.Utils;

/**
 * Builds the scripts that call the functions defined by modules/gxtest_forminspector.js, and reads
 * back what they return.
 */
public class ControlNameHelper
{
    public static final String DisplayedMessagesScript = "return window.gxtestDisplayedMessages();";

    public static String getFinderScript(ControlNameFilterObject filter)
    {
        // For example, control Name, row -1 and no component give return
        // window.gxtestFindControls("Name", -1, null);.
        return String.format("return window.gxtestFindControls(%s, %d, %s);", toJs(filter.Control), filter.Row, toJs(filter.WebComponent));
    }

    public static String getTableFinderScript(ControlNameFilterObject filter)
    {
        // Tables are looked up without a row number.
        return String.format("return window.gxtestFindTables(%s, %s);", toJs(filter.Control), toJs(filter.WebComponent));
    }

    private static String toJs(String value)
    {
        // JSON encoding quotes the text and escapes quotes and backslashes in it, so any name
        // yields a valid JavaScript string literal.
        return new Json().toJson(value);
    }

    public static List<InspectorResult> parseResults(Object scriptResult)
    {
        List<InspectorResult> results = new ArrayList<>();
        // A result that is not a list, including null, gives an empty list. Each item must be a
        // map with a numeric Rows, or the casts and intValue throw.
        if (scriptResult instanceof List)
        {
            for (Object item : (List<?>) scriptResult)
            {
                Map<?, ?> candidate = (Map<?, ?>) item;
                InspectorResult result = new InspectorResult();
                result.Id = (String) candidate.get("Id");
                result.Value = (String) candidate.get("Value");
                // Script numbers arrive as Long or Double, so the value is read through Number.
                result.Rows = ((Number) candidate.get("Rows")).intValue();
                result.WebComponent = (String) candidate.get("WebComponent");
                results.add(result);
            }
        }
        return results;
    }

    /**
     * The first candidate in the filter's component; else the first outside all components; else
     * the first one. Null when there is none.
     */
    public static InspectorResult findBestResult(List<InspectorResult> results, ControlNameFilterObject filter)
    {
        InspectorResult best = null;
        int bestRank = Integer.MAX_VALUE;
        for (InspectorResult result : results)
        {
            // Rank 0 matches the filter's component, ignoring case; rank 1 has no component; rank
            // 2 is any other. Only a strictly lower rank replaces the best, so ties keep the
            // earliest. For example, with filter W1 and candidates [W2, "", w1], the pick moves
            // from W2 to "" to w1.
            int rank = 2;
            if (!Utils.isNullOrEmpty(filter.WebComponent) && filter.WebComponent.equalsIgnoreCase(result.WebComponent))
            {
                rank = 0;
            }
            else if (Utils.isNullOrEmpty(result.WebComponent))
            {
                rank = 1;
            }
            if (rank < bestRank)
            {
                best = result;
                bestRank = rank;
            }
        }
        return best;
    }

    public static ArrayList<String> parseMessages(Object scriptResult)
    {
        ArrayList<String> messages = new ArrayList<>();
        if (scriptResult instanceof List)
        {
            for (Object message : (List<?>) scriptResult)
            {
                // String.valueOf turns a null message into the text "null".
                messages.add(String.valueOf(message));
            }
        }
        return messages;
    }
}
