/*
 * Turns the task form's fields into the stored configuration that SquishTask reads, fills the form
 * for create, edit and view, and checks submitted values. The ten keys test_suite, test_case,
 * host, port, envvar, notss, regaut, autname, autpath and extra_options are copied by name in each
 * method, so a new field has to be added to all of them. The stored "ss" flag is derived here as
 * the inverse of "notss". validate enforces the same combinations that SquishTask checks at run
 * time, with texts from the injected textProvider.
 */
package squish;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskTestResultsSupport;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.opensymphony.xwork2.TextProvider;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SquishTaskConfigurator extends AbstractTaskConfigurator implements TaskTestResultsSupport {
    /**
     * Injected through setTextProvider; validate uses it for every message, so it has to be set
     * before validate runs.
     */
    private TextProvider textProvider;

    @Override
    @NotNull
    public Map<String,String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition)
    {
        final Map<String,String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        config.put("test_suite", params.getString("test_suite"));
        config.put("test_case", params.getString("test_case"));
        config.put("host", params.getString("host"));
        config.put("port", params.getString("port"));
        config.put("envvar", params.getString("envvar"));
        config.put("notss", params.getString("notss"));
        // ss is put only when notss is empty: notss unchecked gives ss=true and SquishTask drives
        // the server itself, while with notss set no ss is added here and SquishTask uses host and
        // port.
        if (StringUtils.isEmpty(params.getString("notss"))){
            config.put("ss", "true");
        }
        config.put("regaut", params.getString("regaut"));
        config.put("autname", params.getString("autname"));
        config.put("autpath", params.getString("autpath"));
        config.put("extra_options", params.getString("extra_options"));
        return config;
    }

    // default values for a new task
    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context)
    {
        super.populateContextForCreate(context);
        // Every field starts empty, which leaves notss and regaut off, so a new task starts with
        // the task-started server and no AUT registration.
        context.put("test_suite", ""); //default value
        context.put("test_case", ""); //default value
        context.put("host", ""); //default value
        context.put("port", ""); //default value
        context.put("envvar", ""); //default value
        context.put("notss", ""); //default value
        context.put("regaut", ""); //default value
        context.put("autname",""); //default value
        context.put("autpath",""); //default value
        context.put("extra_options",""); //default value
    }

    // populateContextForEdit is called when Task is updated
    @Override
    public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition)
    {
        super.populateContextForEdit(context, taskDefinition);
        // Edit copies the same ten keys from the saved configuration; ss is not copied because
        // generateTaskConfigMap derives it again on save.
        context.put("test_suite", taskDefinition.getConfiguration().get("test_suite"));
        context.put("test_case", taskDefinition.getConfiguration().get("test_case"));
        context.put("host", taskDefinition.getConfiguration().get("host"));
        context.put("port", taskDefinition.getConfiguration().get("port"));
        context.put("envvar", taskDefinition.getConfiguration().get("envvar"));
        context.put("notss", taskDefinition.getConfiguration().get("notss"));
        context.put("regaut", taskDefinition.getConfiguration().get("regaut"));
        context.put("autname", taskDefinition.getConfiguration().get("autname"));
        context.put("autpath", taskDefinition.getConfiguration().get("autpath"));
        context.put("extra_options", taskDefinition.getConfiguration().get("extra_options"));
    }

    // populateContextForView is called when the task configuration is viewed
    @Override
    public void populateContextForView(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition)
    {
        super.populateContextForView(context, taskDefinition);
        // Same keys as edit, for the read-only view.
        context.put("test_suite", taskDefinition.getConfiguration().get("test_suite"));
        context.put("test_case", taskDefinition.getConfiguration().get("test_case"));
        context.put("host", taskDefinition.getConfiguration().get("host"));
        context.put("port", taskDefinition.getConfiguration().get("port"));
        context.put("envvar", taskDefinition.getConfiguration().get("envvar"));
        context.put("notss", taskDefinition.getConfiguration().get("notss"));
        context.put("regaut", taskDefinition.getConfiguration().get("regaut"));
        context.put("autname", taskDefinition.getConfiguration().get("autname"));
        context.put("autpath", taskDefinition.getConfiguration().get("autpath"));
        context.put("extra_options", taskDefinition.getConfiguration().get("extra_options"));
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
    {
        super.validate(params, errorCollection);

        // test_suite is the only field always required, and its error is attached to that field;
        // the other checks add form-wide messages.
        final String suiteValue = params.getString("test_suite");
        if (StringUtils.isEmpty(suiteValue))
        {
            errorCollection.addError("test_suite", textProvider.getText("squish.test_suite.error"));
        }
        // host and port are required only when notss is set, the same case in which SquishTask
        // reads them.
        if (StringUtils.isNotEmpty(params.getString("notss"))){
            final String hostValue = params.getString("host");
            if (StringUtils.isEmpty(hostValue)){
                errorCollection.addErrorMessage(textProvider.getText("squish.host.error"));
            }
            final String portValue = params.getString("port");
            if (StringUtils.isEmpty(portValue)){
                errorCollection.addErrorMessage(textProvider.getText("squish.port.error"));
            }
        }
        // Registering an AUT needs a name; autpath is not checked here.
        if (StringUtils.isNotEmpty(params.getString("regaut"))
                &&
                (StringUtils.isEmpty(params.getString("autname")))
                ){
            errorCollection.addErrorMessage(textProvider.getText("squish.autname.error"));
        }

        // notss together with regaut is rejected, matching SquishTask, which allows AUT
        // registration only with the server it starts itself.
        if (StringUtils.isNotEmpty(params.getString("notss"))
                && StringUtils.isNotEmpty(params.getString("regaut"))
                ){
            errorCollection.addErrorMessage(textProvider.getText("squish.regaut-ss.error"));
        }
    }

    // ============================
    // interface TaskTestResultsSupport
    //============================
    @Override
    // Method needed by interface TaskTestResultsSupport
    public boolean taskProducesTestResults(@NotNull TaskDefinition taskDefinition)
    {
        // Always true, so every task of this type is treated as producing test results.
        return true;
    }

    // ===================
    // Setters for DIs
    // ===================
    public void setTextProvider(final TextProvider textProvider) {
        this.textProvider = textProvider;
    }
}
