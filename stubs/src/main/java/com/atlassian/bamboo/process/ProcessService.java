// Stand-in for Bamboo's process service: the task gets one but starts its processes itself.
package com.atlassian.bamboo.process;

public class ProcessService {
}
