Feature: Feature name

    Describe the feature here.

    Scenario: Scenario name
        Given a precondition
        When an action is taken
        Then an outcome is seen
