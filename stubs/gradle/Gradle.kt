// Stands in for Gradle's command line: Gradle's own ProjectBuilder evaluates a build.gradle, the named tasks
// alone go into the task graph and run unless their onlyIf says no. Nothing compiles: that needs a real build.
package stubs.gradle

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.execution.plan.ExecutionPlanFactory
import org.gradle.execution.taskgraph.TaskExecutionGraphInternal
import org.gradle.testfixtures.ProjectBuilder

fun evaluate(dir: File, parent: Project? = null, beforeEvaluate: (Project) -> Unit = {}): Project {
    val builder = ProjectBuilder.builder().withProjectDir(dir)
    if (parent != null) builder.withParent(parent).withName(dir.name)
    return builder.build().also(beforeEvaluate).also { (it as ProjectInternal).evaluate() }
}

fun run(project: Project, vararg taskNames: String) {
    val tasks = taskNames.map { project.tasks.getByName(it) }
    val plan = (project as ProjectInternal).services.get(ExecutionPlanFactory::class.java).createPlan()
    plan.addFilter { it in tasks }
    plan.addEntryTasks(tasks)
    plan.determineExecutionPlan()
    (project.gradle.taskGraph as TaskExecutionGraphInternal).populate(plan.finalizePlan())
    for (task in tasks) {
        val runs = (task as TaskInternal).onlyIf.isSatisfiedBy(task)
        println("> Task ${task.path}" + if (runs) "" else " SKIPPED")
        if (runs) task.actions.forEach { it.execute(task) }
    }
}

/** `gradle -p DIR TASK...` */
fun main(args: Array<String>) {
    try {
        run(evaluate(File(args[1]).absoluteFile), *args.drop(2).toTypedArray())
    } catch (failure: Throwable) {
        System.err.println("FAILURE: Build failed with an exception.")
        generateSequence(failure) { it.cause }.forEach { System.err.println("> ${it.message}") }
        exitProcess(1)
    }
    println("BUILD SUCCESSFUL")
    exitProcess(0)
}
