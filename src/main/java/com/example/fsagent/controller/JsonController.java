/*
 * Exposes four endpoints under /json that let a caller add, delete or disable path mappings and
 * trigger one difference run. Each handler creates an empty AjaxResult, then passes the request
 * body to JsonService or starts the run through TransferService. On any exception it logs the
 * error and marks the result with res "false" and the exception message. The handlers share no
 * state apart from the two injected services.
 */
package com.example.fsagent.controller;

import com.example.fsagent.entity.request.PathAddJsonReq;
import com.example.fsagent.entity.request.PathDeleteJsonReq;
import com.example.fsagent.entity.request.PathDisableJsonReq;
import com.example.fsagent.entity.response.AjaxResult;
import com.example.fsagent.service.JsonService;
import com.example.fsagent.service.TransferService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description:得到数据并进行求差处理
 */
@RestController
@RequestMapping("/json")
public class JsonController {
    private final Logger log = LoggerFactory.getLogger(JsonController.class);

    @Autowired
    private JsonService jsonService;

    @Autowired
    private TransferService transferService;

    /**
     * 增加映射
     *
     * @param pathAddJsonReq
     * @return
     */
    @RequestMapping(value = "/updateJsonPath", method = RequestMethod.POST)
    public AjaxResult updateJsonPath(@RequestBody PathAddJsonReq pathAddJsonReq) {
        // Built first so the catch block has an object to fill; if the service throws, this empty
        // instance is returned, not a service result.
        AjaxResult ajaxResult = new AjaxResult();
        try {
            // Replaces the placeholder with the object the service builds, so the success fields
            // on this path are set by JsonService, not here.
            ajaxResult = jsonService.updateJsonPath(pathAddJsonReq);
        } catch (Exception e) {
            log.error("增加映射异常信息:{}", e);
            ajaxResult.setRes("false");
            ajaxResult.setMsg(e.getMessage());
        }
        return ajaxResult;
    }

    /**
     * 取源和目标都存在的目标路径
     *
     * @param pathDeleteJsonReq
     * @return
     */
    @RequestMapping(value = "/DeleteJsonPath", method = RequestMethod.POST)
    public AjaxResult DeleteJsonPath(@RequestBody PathDeleteJsonReq pathDeleteJsonReq) {
        // The mapped path starts with an upper-case D, and Spring matches paths case-sensitively
        // by default, so callers must send DeleteJsonPath exactly.
        AjaxResult ajaxResult = new AjaxResult();
        try {
            ajaxResult = jsonService.deleteJsonPath(pathDeleteJsonReq);
        } catch (Exception e) {
            log.error("减少映射异常信息:{}", e);
            ajaxResult.setRes("false");
            ajaxResult.setMsg(e.getMessage());
        }
        return ajaxResult;
    }

    /**
     * 禁用映射关系，全部映射关系禁用停止
     *
     * @param pathDisableJsonReq
     * @return
     */
    @RequestMapping(value = "/disableJsonPath", method = RequestMethod.POST)
    public AjaxResult disableJsonPath(@RequestBody PathDisableJsonReq pathDisableJsonReq) {
        AjaxResult ajaxResult = new AjaxResult();
        try {
            ajaxResult = jsonService.disableJsonPath(pathDisableJsonReq);
        } catch (Exception e) {
            log.error("禁用映射异常信息:{}", e);
            ajaxResult.setRes("false");
            ajaxResult.setMsg(e.getMessage());
        }
        return ajaxResult;
    }

    /**
     * 开始一次
     *
     * @return
     */
    @RequestMapping(value = "/startDifference", method = RequestMethod.GET)
    public AjaxResult startDifference() {
        AjaxResult ajaxResult = new AjaxResult();
        try {
            // The response is built only after this call returns or throws.
            transferService.startDifference();
            // Set only when no exception occurred; msg stays unset on success.
            ajaxResult.setRes("success");
        } catch (Exception e) {
            log.error("startDifference:{}", e);
            // Uses the same failure marker as the POST handlers, so clients can test res for
            // "false" on all four endpoints.
            ajaxResult.setRes("false");
            ajaxResult.setMsg(e.getMessage());
        }
        return ajaxResult;
    }
}
