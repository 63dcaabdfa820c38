/*
 * Boots the Spring application and keeps its context in a static field once Spring hands it over,
 * so code that is not a Spring bean, such as socket threads, can fetch beans by type or drop a
 * named singleton. getBean and destroy throw a NullPointerException if they run before
 * setApplicationContext has stored the context.
 */
package com.example.fsagent;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class FsAgentApplication implements ApplicationContextAware {

    /**
     * 启动时保存的上下文,供socket线程取bean
     */
    private static ConfigurableApplicationContext context;

    public static void main(String[] args) {
        SpringApplication.run(FsAgentApplication.class, args);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The cast lets destroy reach the bean factory; a context that is not configurable would
        // fail here with a ClassCastException.
        context = (ConfigurableApplicationContext) applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    /**
     * 销毁该名称的单例(存在时),下次getBean重新创建
     */
    public static void destroy(String beanName) {
        // The cast assumes the default bean factory behind Spring Boot contexts, and the
        // containsSingleton check makes destroy do nothing for names never created.
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) context.getBeanFactory();
        if (beanFactory.containsSingleton(beanName)) {
            beanFactory.destroySingleton(beanName);
        }
    }
}
