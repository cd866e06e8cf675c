/*
 * Registers an empty REST controller bean named TaskFileController under /task/file, with no
 * request handlers.
 */
package com.zenrovo.mark.sdk.mark.controller;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("TaskFileController")
@RequestMapping("/task/file")
public class TaskFileController {


    public TaskFileController() {
    }

}
